/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar, and drives a bound
 * AudioService by sending it action intents through startService. Playlists either come straight
 * from the track resource arrays or, when Playlist.isExpandable says so, are loaded, expanded and
 * saved by Audio282812_PlaylistManager, which reports back through broadcasts caught by
 * PlaylistManagerReceiver. Shuffle and repeat modes live in the shared preferences file
 * "com.mivatra.sdfawertasdafasd.AudioActivity" and are read back on every use, so the menu, the
 * indicator icons and both playlists follow them. Track info runs as a pair of dialogs: id 3 shows
 * progress while a background task fetches data, then id 2 shows the trackInfo fields, which are
 * saved and restored with the instance state. Ringtone, notification and alarm actions pass
 * through the write-settings and storage-permission steps, which share pendingRequestCode and
 * pendingPermissionExtra.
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
import android.content.res.Resources;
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
 * Receives its own button clicks and the PlaylistAdapter's row taps and context-menu requests;
 * refreshPlaylistView passes this instance to the adapter for both listener roles.
 */
public class Audio282812 extends AndromoActivity implements View.OnClickListener,
                                               PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   //region Protected Members
   protected RecyclerView recyclerView;
   /**
    * Used by savePlaylistState to record the first fully visible row and by refreshPlaylistView to
    * scroll back to it.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * -1 means not looked up yet; onCreate fills it from ColorUtils.getAppNameResId, and the share
    * actions pass it to ColorUtils.getAppName to build the fallback "listening to" text.
    */
   int defaultArtResId = -1;
   //endregion

   //region Private Members
   private static boolean firstLaunch = true;
   /**
    * Set only when onToolbarSwatchReady gets a primary color other than -1; it then paints the
    * music_controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing so that it can be
    * saved under "StatusText" and compared against the no_track string by the receivers.
    */
   private String statusText;
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable asks it about
    * the "material" parent.
    */
   private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
   //endregion

   //region Fields

   private boolean pendingRefresh;
   private boolean retainedForConfigChange;

   /**
    * The refresh menu item whose action view shows progress; it is null before the menu exists and
    * whenever needRefreshAction is false, and expandRefreshAction and collapseRefreshAction do
    * nothing to it then.
    */
   private MenuItem refreshItem;
   /**
    * Records a request to show refresh progress that arrived before the menu existed;
    * onCreateOptionsMenu expands the action once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
    * playlists, and it survives recreation through the instance state.
    */
   private boolean needRefreshAction;
   /**
    * Result of Playlist.isExpandable over the track types and files arrays; onRestart and onStop
    * use it to decide whether to reload or save the playlist through the manager.
    */
   private boolean playlistExpandable;
   //endregion
   
   //region Overridden Methods
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The menu is rebuilt from audio_list_options_menu, then the share and refresh items are
      // kept or removed according to the flags.
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // With shareAsActionEnabled the share item is forced onto the toolbar with the share icon;
      // otherwise it is taken out of the menu entirely.
      if (shareAsActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists; its reference is stored so later
      // expand and collapse calls can reach it.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);

         // A progress request made while the menu did not exist yet is carried out now that the
         // item is available.
         if (startProgressWhenReady) {
            expandRefreshAction();
         }
      }
      else {
         // Remove the menu item from the menu
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Hands the inflater and menu to a base overload with false as the last argument and returns
      // its result.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Dialog 2 is the track info sheet and dialog 3 the progress dialog shown while the info is
      // fetched; the base class prepares its own dialogs first.
      super.onPrepareDialog(id, dialog);

      // The info sheet is filled only while showingTrackInfo is set and the view from
      // onCreateDialog exists.
      if (id == 2) {
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (textView != null) {
                  // A null or empty title is replaced by the track_has_no_title string, so the
                  // title line is never blank.
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                     textView.setText(trackInfoTitle);
                  }
                  else {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);

               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

               // Each optional section (artist, album, year, shoutcast, description) has a
               // heading, a divider line and a text view; all three are shown together when the
               // field is non-empty and set to GONE otherwise, so an empty field leaves no gap.
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);

               textView = (TextView) trackInfoView.findViewById(R.id.album_text);

               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);

               textView = (TextView) trackInfoView.findViewById(R.id.year_text);

               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);

               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);

               textView = (TextView) trackInfoView.findViewById(R.id.description_text);

               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // The description is the only section that restores the scroll position.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before layout would be clamped to the old content height.
                        // trackInfoScrollY comes from the saved instance state or is 0 after
                        // showTrackInfo.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == 3) {
         // We get to this dialog by touching the track info item in the playlist context menu.
         AudioItem infoItem = this.pendingInfoItem;

         if (infoItem != null) {
            // Live streams fetch stream metadata only when isNewErrorHtml accepts the uri, meaning
            // it is non-null and differs from lastErrorHtml; otherwise the sheet opens at once
            // with ShoutcastInfo.empty().
            if (infoItem.type.isLiveStream()) {
               if (isNewErrorHtml(infoItem.uri)) {
                  this.pendingInfoItem = infoItem;
                  Audio282812_StreamInfoCallback callback = new Audio282812_StreamInfoCallback(this, infoItem);

                  // Kick off the task to get info about this track
                  MetadataFetchTask task = new MetadataFetchTask(callback);
                  // The running task is stored so that cancelling the progress dialog or
                  // destroying the activity can cancel it.
                  infoTask = task;
                  task.execute(new String[]{infoItem.uri});
               }
               else {
                  showTrackInfo(infoItem, ShoutcastInfo.empty());
               }
            }
            else {
               this.pendingInfoItem = infoItem;

               Audio282812_TrackInfoCallback callback = new Audio282812_TrackInfoCallback(this, infoItem);

               // Bundled assets are read through an AssetFileDescriptor; remote files are handed
               // to RemoteInfoTask by uri.
               if (infoItem.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  infoTask = task;

                  try {
                     String url = infoItem.uri;
                     // The asset folder is the playlist's folder, or the fixed playlist key when
                     // no playlist is loaded.
                     String folder = playlist != null ? playlist.folder : "Audio282812/playlist_768762_703316_282812";
                     // A null or empty folder leaves the uri as the asset path; folder "music" and
                     // uri "a.mp3" give "music/a.mp3".
                     String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;

                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  }
                  catch (IOException e) {
                     e.printStackTrace();

                     infoTask = null;
                     this.pendingInfoItem = null;

                     if (handler != null) {
                        handler.post(new Audio282812_ShowTrackInfoRunnable(this, infoItem));
                     }
                  }
               }
               else {
                  // Neither an asset nor a live stream, so the remote uri is handed to
                  // RemoteInfoTask.
                  RemoteInfoTask task = new RemoteInfoTask(callback);
                  infoTask = task;
                  task.execute(new String[]{infoItem.uri});
               }
            }
         }
         else {
            if (handler != null) {
               // No pending item, for example after the state was cleared by a cancel, so
               // Audio282812_TrackInfoErrorRunnable is posted.
               handler.post(new Audio282812_TrackInfoErrorRunnable(this));
            }
         }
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

   @Override
   protected void onToolbarSwatchReady(int primaryColor, int statusBarColor) {
      // -1 means no swatch color was found; the controls bar keeps its background then, and
      // applyToolbarColors falls back to the toolbar theme when statusBarColor is also -1.
      if (primaryColor != -1) {
         toolbarColor = primaryColor;

         LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);

         if (toolbar != null) {
            toolbar.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(statusBarColor);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Runs each time the menu opens, so the checked shuffle and repeat entries always reflect
      // the stored preferences, including changes made by the indicator buttons.
      MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

      if (modeItem != null) {
         SubMenu subMenu = modeItem.getSubMenu();

         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            MenuItem item;

            // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               item = subMenu.findItem(R.id.shuffle_mode_off);
            }
            else {
               item = subMenu.findItem(R.id.shuffle_mode_on);
            }

            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();

         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            MenuItem item;
            int itemID;

            // Each repeat mode maps to its submenu entry; an unexpected mode checks "off".
            switch (mode) {
               case OFF:
                  itemID = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  itemID = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemID = R.id.repeat_mode_all;
                  break;

               default:
                  itemID = R.id.repeat_mode_off;
                  break;
            }

            item = subMenu.findItem(itemID);

            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Cases that leave handled false fall through to the base class at the end.
      boolean handled = true;

      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         // Repeat changes need a loaded playlist; without one the item goes to the base class
         // instead.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               handled = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               handled = false;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;

         // The shuffle mode is applied, and handled stays false so the base class also receives
         // the item.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         // Refresh records the list position, then asks the manager to rebuild the playlist from
         // resources; expandPlaylist also shows progress on the refresh item until
         // PLAYLIST_EXPANDED or an expansion error arrives.
         case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         // Stop is sent as the service's stop action through startService, even when nothing is
         // playing.
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                                          this, audioService.getClass());
               startService(intent);
            }
            break;

         // The share text is chosen in order: the service's now-playing text plus the current
         // item's shareable uri, then a description of the playlist's current item, then
         // "listening to" with the app name.
         case R.id.share:
            String name = "";

            if ((audioService != null) && (audioService.hasTrack())) {
               String nowPlaying = audioService.getNowPlayingText();

               // Now-playing text equal to the no_track string is skipped. For "Song A" and a
               // shareable uri U the text becomes the listening_to string for "Song A", a space,
               // then U.
               if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                           (! nowPlaying.equals(getString(R.string.no_track)))) {
                  name = getString(R.string.listening_to, nowPlaying);
               }

               AudioItem item2 = audioService.getCurrentItem();

               if ((item2 != null) && item2.hasShareableUri()) {
                  if (name.length() > 0) {
                     name += " ";
                  }

                  name += item2.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               AudioItem item2 = playlist.getCurrentItem();
               name = getTrackDescription(item2);
            }

            if (name.length() == 0) {
               String defaultTitle = ColorUtils.getAppName(this, defaultArtResId);

               name = getString(R.string.listening_to, defaultTitle);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, name);
            startActivity(intent);
            break;

         default:
            handled = false;
      }

      if (! handled) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 is the system write-settings screen opened by requestSettingsPermission. The grant
      // is read from canWriteSettings rather than resultCode; when granted, the remembered action
      // continues through the storage-permission step, otherwise it is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if ((pendingRequestCode != -1) && (pendingPermissionExtra != -1)) {
               handleStoragePermission(pendingRequestCode, pendingPermissionExtra);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingPermissionExtra = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      // Dispatches on the id of the clicked transport or indicator control; other ids are ignored.
      if (view != null) {
         int id = view.getId();

         // Play gives the activity's playlist to the service and starts at the playlist's current
         // index (0 without a playlist) with player type 0; nothing happens before the service
         // connects.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null,
                                          this, audioService.getClass());

               intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
                               playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
               startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null,
                                       this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself;
            // otherwise only the local playlist's position moves and the list is redrawn, so the
            // selection changes without starting playback.
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null,
                                       this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist, otherwise
            // the local playlist advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null,
                                       this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (mode) {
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

   @Override
   public void onTrackSelected(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0) {
         playTrack(position);

         getAnalyticsEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // Each entry uses the track position as its item id and its action as the group id: 6 info,
      // 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an invalid position.
      if ((playlist != null) && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);

         if (item != null) {
            // The info entry appears only when the item itself exists; otherwise a generic header
            // is used.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry needs ringtoneEnabled and a device that reports a phone type.
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(2, position, 0,
                     R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(3, position, 0,
                     R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(4, position, 0,
                     R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * For items added in onCreateTrackContextMenu, the item id carries the playlist position and the group
    * id selects the action. Groups 1–3 double as permission request codes, which
    * onRequestPermissionsResult maps back to ringtone, notification and alarm types.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean handled = true;

      // The item id is the playlist position set in onCreateTrackContextMenu.
      int index = menuItem.getItemId();

      // An item id of -1 goes straight to the base class.
      if (index == -1) {
         handled = super.onContextItemSelected(menuItem);
      }
      else {
         switch (menuItem.getGroupId()) {
            case 1:
               if (ringtoneEnabled) {
                  // On API 23 and later the app must hold the write-settings grant first; with it
                  // the flow continues to the storage-permission step, without it an explanation
                  // dialog leads to the system settings screen.
                  if (canWriteSettings()) {
                     handleStoragePermission(1, index);
                  }
                  else {
                     requestSettingsPermission(1, index);
                  }
               }

               break;

            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     handleStoragePermission(2, index);
                  }
                  else {
                     requestSettingsPermission(2, index);
                  }
               }

               break;

            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     handleStoragePermission(3, index);
                  }
                  else {
                     requestSettingsPermission(3, index);
                  }
               }

               break;

            case 4:
               if (shareEnabled) {
                  // The share entry uses the item's description, or "listening to" with the app
                  // name when the description is empty, and shows an error toast when the item or
                  // playlist is missing.
                  Intent intent = null;

                  if (playlist != null) {
                     AudioItem item = playlist.getItem(index);

                     if (item != null) {
                        String desc = getTrackDescription(item);

                        if (desc.length() == 0) {
                           String defaultTitle = ColorUtils.getAppName(
                                      this, defaultArtResId);

                           desc = getString(R.string.listening_to, defaultTitle);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }

               break;

            case 6:
               // The info entry stores the item and shows dialog 3; onPrepareDialog for that id
               // starts the fetch.
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);

                  if (item != null) {
                     item.type.isLiveStream();

                     pendingInfoItem = item;
                     showDialog(3);
                  }
               }

               break;

            case 11:
               // Groups 11 to 19 act on caching and playback. 11 downloads a non-live,
               // downloadable item with autoplay, directly through the bound cache service or,
               // when it is not bound, through a DOWNLOAD intent carrying FROM_URI and AUTOPLAY.
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);

                  if ((item != null) && item.isDownloadable() && (! item.type.isLiveStream())) {
                     if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true);
                     }
                     else {
                        Intent cacheIntent = new Intent(
                                   "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                   getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra(
                                   "com.mivatra.sdfawertasdafasd.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra(
                                   "com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);

                        startService(cacheIntent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
               }

               break;

            case 12:
               // Same as group 11 but without autoplay.
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);

                  if ((item != null) && item.isDownloadable() && (! item.type.isLiveStream())) {
                     if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, false);
                     }
                     else {
                        Intent cacheIntent = new Intent(
                                   "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                   getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra(
                                   "com.mivatra.sdfawertasdafasd.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra(
                                   "com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);

                        startService(cacheIntent);
                     }
                  }
               }

               break;

            case 13:
               // Cancelling a download needs a bound cache service; no intent fallback exists for
               // it.
               if ((playlist != null) && (audioCacheService != null)) {
                  AudioItem item = playlist.getItem(index);

                  if (item != null) {
                     audioCacheService.cancelDownload(item.uri);
                  }
               }

               break;

            case 14:
               // Groups 14 and 15 both just play the track at the position.
               playTrack(index);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case 15:
               playTrack(index);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;

            case 16:
               // Pause applies only when the service holds the same playlist and the position is
               // its current track; autoplay is turned off first.
               if ((audioService != null) && (playlist != null) &&
                           playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(audioService.getPauseAction(), null,
                                             this, audioService.getClass());

                  startService(intent);
               }

               break;

            case 17:
               // Stop follows the same rule as pause: only the current track of the same playlist.
               if ((audioService != null) && (playlist != null) &&
                           playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(audioService.getStopAction(), null,
                                             this, audioService.getClass());

                  startService(intent);
               }

               break;

            case 18:
               if ((audioService != null) && (playlist != null)) {
                  boolean updated;

                  // Rewinding the current track seeks the player to 0 and clears its saved
                  // progress; for another track only the saved progress is cleared, which needs
                  // the cache service. The list is redrawn only when something changed.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                     }

                     updated = true;
                  }
                  else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(index), 0);
                     updated = true;
                  }
                  else {
                     updated = false;
                  }

                  if (updated) {
                     // Update list UI
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;

            case 19:
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);

                  if (item != null) {
                     // Deletes the cached file directly, or through a DELETE intent with FROM_URI
                     // when the cache service is not bound.
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                     }
                     else {
                        Intent cacheIntent = new Intent(
                                   "com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
                                   getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                     }
                  }
               }

               break;

            default:
               // Unknown groups return the base class result directly, bypassing handled.
               return super.onContextItemSelected(menuItem);
         }
      }

      return handled;
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                                    setPositiveButton(android.R.string.ok,
                                       new DialogInterface.OnClickListener() {
                                          // Both OK and cancel clear showingTrackInfo, which stops
                                          // the sheet from being refilled or restored.
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                             showingTrackInfo = false;
                                          }
                                       }).
                                    setOnCancelListener(
                                       new DialogInterface.OnCancelListener() {
                                          @Override
                                          public void onCancel(DialogInterface dialog) {
                                             showingTrackInfo = false;
                                          }
                                       }).create();
            break;

         case 3:
            // Indeterminate progress shown while the info task runs; showTrackInfo removes it
            // before opening dialog 2.
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the task and removes the dialog so the next showDialog(3)
                  // builds a fresh one; this cleanup runs only while a task is recorded.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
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
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Codes 1, 2 and 3 are the context-menu group ids passed on by handleStoragePermission and
      // map to the ringtone, notification and alarm types; the track position comes from
      // pendingPermissionExtra.
      switch (requestCode) {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending pair is cleared after every result, including codes passed to the base class.
      pendingRequestCode = -1;
      pendingPermissionExtra = -1;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Saves the track-info state so the dialogs can be rebuilt after recreation; onCreate reads
      // these keys back, while onRestoreInstanceState only calls the base class.
      super.onSaveInstanceState(outState);

      if (pendingInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }

      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll position is read only while the sheet is showing; otherwise the last stored
      // value is not saved.
      if (showingTrackInfo && (trackInfoView != null)) {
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

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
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
   protected void onStart() {
      super.onStart();

      // The default play mode is read again on each start, so changes in PodcastPreferences apply
      // on return.
      streamMode = PodcastPreferences.getDefaultPlayMode(this);

      // serviceStarted blocks a second bind while the first connection is still pending; onStop
      // clears both flags after unbinding.
      if (! serviceBound) {
         if (! serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null,
                                            this, AudioService.class);

            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            // Binding with BIND_AUTO_CREATE creates the service if needed; audioService is set
            // only in serviceConnection.onServiceConnected.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
         }
      }

      // Each receiver is registered only when its field is null; onStop unregisters it and nulls
      // the field, so every start and stop pair registers it once.
      if (audioServiceReceiver == null) {
         // Playback broadcasts from the service: state, now-playing text, position, track change
         // and error.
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
         // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
         IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Until the service connects this disables the seek bar; onServiceConnected calls it again.
      updateSeekBar();
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Writes the list position and playback state to the activity's preferences before the
      // screen leaves the foreground.
      savePlaylistState();
      retainedForConfigChange = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // For expandable playlists the manager's stored status decides: EXPANDED triggers a fresh
      // expansion and SAVED reloads the cached playlist with the same 86400000 ms limit as
      // onCreate.
      if (playlistExpandable) {
         AdHelper.refreshAds();
         PlaylistStatus status = Audio282812_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The playlist is saved unless the manager is already saving or expanding one.
      if (playlistExpandable && ! Audio282812_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Unbinding clears serviceStarted as well so the next onStart binds again.
      if (serviceBound) {
         unbindService(serviceConnection);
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

      // The cached title view and seek bar are dropped so they are looked up again; setting
      // trackTitleText to null also makes updateSeekBar refresh the title.
      trackTitleText = null;
      seekBar = null;

      collapseRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedForConfigChange = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Stops the blink timer and any info fetch, then drops the service reference.
      blinkTask.stop();

      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingInfoItem = null;
      audioService = null;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // True when the saved state shows a track-info fetch or the info sheet was active; it makes
      // the cached playlist load with a max age of 0.
      boolean trackInfoPending;

      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio282812_activity_title);

      // The music_controls stub is filled with the music_controls layout; NO_ID keeps the inflated
      // view's own id, and the stub is hidden if nothing was inflated.
      ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);

      if (stubView != null) {
         stubView.setLayoutResource(R.layout.music_controls);
         stubView.setInflatedId(View.NO_ID);

         View inflatedView = stubView.inflate();

         if (inflatedView == null) {
            stubView.setVisibility(View.GONE);
         }
      }

      // Play and pause are cached in fields because updatePlayPauseButtons switches their
      // visibility; the other controls are only wired to onClick.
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

      View button = findViewById(R.id.prev);

      if (button != null) {
         button.setOnClickListener(this);
      }

      button = findViewById(R.id.next);

      if (button != null) {
         button.setOnClickListener(this);
      }

      button = findViewById(R.id.indicator_shuffle);

      if (button != null) {
         button.setOnClickListener(this);
      }

      button = findViewById(R.id.indicator_repeat);

      if (button != null) {
         button.setOnClickListener(this);
      }

      // The adapter is attached later by refreshPlaylistView, once a playlist exists.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultArtResId == -1) {
         defaultArtResId = ColorUtils.getAppNameResId(this);
      }

      // Restores what onSaveInstanceState wrote; the track-info fields feed onPrepareDialog when
      // the dialogs come back.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         trackInfoPending = (pendingInfoItem != null) || showingTrackInfo;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         // The saved status text is shown again at once, before the service reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoPending = false;
      }

      pendingRefresh = false;

      // When the manager is not busy, an expandable playlist is loaded from its cached file and a
      // plain one is built directly from the resource arrays.
      if (! Audio282812_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio282812_track_types,
                                        R.array.Audio282812_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;

            // Only accept a cached playlist up to a day old unless track info is being restored
            loadPlaylist(! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
         }
         else {
            // A plain playlist comes from the files, titles, descriptions and types arrays under
            // the fixed key, with the stored shuffle and repeat modes and this class as owner.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.key = "Audio282812/playlist_768762_703316_282812";

            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                      R.array.Audio282812_track_files,
                                      R.array.Audio282812_track_titles,
                                      R.array.Audio282812_track_descriptions,
                                      R.array.Audio282812_track_types);

            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();

            playlist = resourceBuilder.build();

            refreshPlaylistView();
         }
      }
      else {
         // The manager is still working, for example across a rotation, so its broadcast delivers
         // the playlist; the flags are computed only on a fresh start, because a restore already
         // brought them back.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Audio282812_track_types,
                                                   R.array.Audio282812_track_files);

            needRefreshAction = playlistExpandable;
         }

         // Shows refresh progress again while an expansion started earlier is still running.
         if (Audio282812_PlaylistManager.isExpanding(this)) {
            expandRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 makes the controls take their colors from the toolbar theme until onToolbarSwatchReady
      // supplies a color.
      applyToolbarColors(-1);
   }
   //endregion

   //region Inner Classes
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      //region BroadcastReceiver Implementation
      @Override
      public void onReceive(Context context, Intent intent) {
         cacheSyncHook();
      }
      //endregion
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      //region BroadcastReceiver Implementation
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts are ignored unless the service is playing this activity's playlist.
         if (isPlayingCurrentPlaylist()) {
            if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
               intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

               // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
               // throws for any other name.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

               switch (state) {
                  // Preparing shows the now-playing title and the pause button and resets the
                  // position display to 0:00.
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

                  // Stopped resets the position, shows play and blanks the title unless it already
                  // reads no_track.
                  case Stopped:
                     resetSeekBar();

                     updatePlayPauseButtons(false);
                     stopBlinking();

                     if ((statusText != null) &&
                                 ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }

                     break;

                  case Playing:
                     trackStartHook();
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;

                  // Paused makes the current time blink until playback resumes or stops.
                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;

                  default:
                     break;
               }

               // Update list UI
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The position is in the same units as the bar's maximum, which updateSeekBar
                  // sets from getDuration.
                  int seekPos = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
               else {
                  seekBarHook();
               }
            }
            else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               nowPlayingHook();

               String title = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");

               // An empty title becomes no_track. When the service is stopped and the screen shows
               // something other than no_track, the title is blanked, matching the Stopped case.
               if ((title == null) || (title.length() == 0)) {
                  title = getString(R.string.no_track);
               }
               else if ((audioService != null) &&
                                   (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {

                  if ((statusText != null) &&
                              (! statusText.equals(getString(R.string.no_track)))) {

                     title = "";
                  }
               }

               setTrackTitle(title);
            }
            else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");

               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
      //endregion
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      //region BroadcastReceiver Implementation
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
         }
      }
      //endregion
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      //region BroadcastReceiver Implementation
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced: false when there is no service or its
            // non-null playlist differs; a service with no playlist counts as matching.
            boolean audioServiceHasSamePlaylist = true;

            if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist))) {
               audioServiceHasSamePlaylist = false;
            }

            // Current modes are read from preferences first so the loaded playlist takes the
            // user's settings rather than the ones stored with it.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager hands the result over through its static current playlist; nothing
            // changes when that is null.
            Playlist playlist2 = Audio282812_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null) {
               playlist = playlist2;

               // Set the playlist's repeat and shuffle modes
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Lets the service keep its position when it already plays this playlist.
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateModeIcons();

               // Saves again so the file holds the modes just applied.
               savePlaylist();

               if (audioServiceHasSamePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               trackStartHook();
               updateSeekBar();
               seekBarHook();

               // A paused session resumes blinking on the reloaded screen.
               if ((audioService != null) && isPlayingCurrentPlaylist() &&
                           (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                  startBlinking();
               }

               cacheSyncHook();
            }
         }
         else if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No cached playlist came back, so it is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like PLAYLIST_LOADED, without the save (the expansion asked the manager to
            // save) and without the seek-bar refresh.
            boolean audioServiceHasSamePlaylist = true;

            if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && ! audioService.getPlaylist().isSameAs(playlist))) {
               audioServiceHasSamePlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist playlist2 = Audio282812_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null) {
               playlist = playlist2;

               // Set the playlist's repeat and shuffle modes
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateModeIcons();

               if (audioServiceHasSamePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               cacheSyncHook();
            }

            // Progress on the refresh item ends even when no playlist arrived.
            collapseRefreshAction();
         }
         else if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Ignore
         }
         else if ("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");

            if (statusString != null) {
               // Only a failed expansion needs handling here: it stops the refresh progress. The
               // status must be an exact PlaylistStatus name.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);

               switch (status) {
                  case ERROR_EXPANDING:
                     collapseRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
      //endregion
   }

   // Updates the cache state of every playlist item and refreshes the list when something changed.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be assigned before execute; every step reads the playlist and services through it.
       */
      Audio282812 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;

         // Without a playlist or a bound cache service nothing is checked and false is returned.
         if ((activity.playlist != null) && (activity.audioCacheService != null)) {
            boolean storageAvailable = CacheSettings.isStorageAvailable();
            boolean canDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays a different playlist, items are compared with
               // AudioItem.empty() as the current item.
               AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();

               changed = false;

               // The loop checks isCancelled on each step so onStop can cut it short.
               for (int index = 0; (index < count) && ! isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);

                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameTrack(currentItem);

                     if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // A downloaded flag is cleared when storage is unavailable or the cached
                        // file no longer exists.
                        if (cacheItem.downloaded && ! (storageAvailable && activity.isCachedFileAvailable(url))) {
                           activity.audioCacheService.setDownloaded(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // With auto download on, queued items that are downloadable and not live
                        // start downloading.
                        if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                           if (item.isDownloadable() && ! item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    (! samePlaylist || ! isCurrent)) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's cache state follows the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused.
                     if (samePlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without the audio service only stale downloaded flags are corrected.
               int count = activity.playlist.size();

               changed = false;

               for (int index = 0; (index < count) && ! isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);

                  if (item != null) {
                     String url = item.uri;

                     if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded &&
                                 ! (storageAvailable && activity.isCachedFileAvailable(url))) {
                        activity.audioCacheService.setDownloaded(url, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else {
            if (activity.playlist != null) {
               AudioCacheService service = activity.audioCacheService;
            }

            changed = false;
         }

         // The result is boxed because this AsyncTask is raw-typed; onPostExecute unboxes it.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;

         // The list is redrawn only when some state changed and the task was not cancelled.
         if (! isCancelled() && changed && (activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   //endregion

   //region Private Methods
   private void updatePlayPauseButtons(boolean isPlaying) {
      // "Playing" counts only when the service plays this playlist; play and pause are never
      // visible together.
      isPlaying = isPlaying && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Builds "listening to" text. Title "T", artist "A", year "Y" give "T (A, Y)"; with a shareable
    * uri U it becomes "T (A, Y) U", then goes into the listening_to string. Without a title the
    * bare uri is used with no details. A null item yields the string for an empty name.
    */
   private String getTrackDescription(AudioItem item) {
      final String EMPTY = "";
      String name;

      if (item != null) {
         name = item.title;

         if ((name == null) || (name.length() == 0)) {
            name = item.uri;

            if ((name == null) || (name.length() == 0)) {
               name = EMPTY;
            }
         }
         else {
            String artistName = item.artist;
            String albumName = item.album;
            String yearName = item.year;

            boolean hasArtistName = (artistName != null) && (artistName.length() > 0);
            boolean hasAlbumName = (albumName != null) && (albumName.length() > 0);
            boolean hasYearName = (yearName != null) && (yearName.length() > 0);

            // Append the artist, album or year onto the end of the track title, like
            // TRACK TITLE ([ARTIST][, ALBUM][, YEAR])
            if (hasArtistName || hasAlbumName || hasYearName) {
               name += " (";

               if (hasArtistName) {
                  name += artistName;

                  if (hasAlbumName) {
                     name += ", ";
                     name += albumName;
                  }

                  if (hasYearName) {
                     name += ", ";
                     name += yearName;
                  }
               }
               else if (hasAlbumName) {
                  name += albumName;

                  if (hasYearName) {
                     name += ", ";
                     name += yearName;
                  }
               }
               else if (hasYearName) {
                  name += yearName;
               }

               name += ")";
            }

            if (item.hasShareableUri()) {
               if (name.length() > 0) {
                  name += " ";
               }

               name += item.uri;
            }
         }
      }
      else {
         name = EMPTY;
      }

      return getString(R.string.listening_to, name);
   }

   private void setTrackTitle(String title) {
      // statusText is updated even when the title view cannot be found, so it is still saved and
      // compared.
      statusText = title;

      if (trackTitleText == null) {
         trackTitleText = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleText != null) {
         trackTitleText.setText(title);
      }
   }

   private void handleStoragePermission(final int requestCode, final int extra) {
      // Stored first because onRequestPermissionsResult receives only the request code; the
      // position travels in pendingPermissionExtra.
      this.pendingRequestCode = requestCode;
      this.pendingPermissionExtra = extra;

      // See if we have permission to write to external storage
      if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // When the system says an explanation is due, a confirm dialog asks first; OK requests
         // the permission, and cancel or dismissal clears the pending pair.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String msg = getString(R.string.file_save_permission_request);

            showConfirmDialog(msg,
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE: {
                              // Uses the request code stored in the field when OK is tapped, which
                              // is the one saved above.
                              ActivityCompat.requestPermissions(Audio282812.this,
                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  pendingRequestCode);
                              break;
                           }

                           case DialogInterface.BUTTON_NEGATIVE: {
                              pendingRequestCode = -1;
                              pendingPermissionExtra = -1;
                              break;
                           }

                           default:
                              pendingRequestCode = -1;
                              pendingPermissionExtra = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionExtra = -1;
                     }
                  });
         }
         else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else {
         // Permission is already held, so the action runs at once for codes 1 to 3 and the pending
         // pair is cleared.
         switch (requestCode) {
            case 1:
               setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingRequestCode = -1;
         pendingPermissionExtra = -1;
      }
   }

   private void requestSettingsPermission(final int requestCode, final int extra) {
      // Stored so that onActivityResult can continue the same action when the settings screen
      // returns with code 50.
      this.pendingRequestCode = requestCode;
      this.pendingPermissionExtra = extra;

      String msg = getString(R.string.write_settings_permission_request);

      showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Opens the system write-settings page for this package; cancelling or
                           // dismissing drops the pending action.
                           Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                           intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                           startActivityForResult(intent, 50);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingPermissionExtra = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingPermissionExtra = -1;
                  }
               });
   }

   private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // The same click listener serves both buttons; it tells them apart by the which argument.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   private void setAsRingtone(int extra, int type) {
      // Checks run in order: external storage mounted, playlist present, valid position, not a
      // live stream, and for the ringtone type a phone-capable device. Each failure shows a toast.
      String storageState = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(storageState)) {
         if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(extra)) {
               item = playlist.getItem(extra);
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                                 getString(R.string.unable_to_set_live_stream,
                                               getTypeLabel(type)),
                                 Toast.LENGTH_LONG).show();
               }
               else if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this,
                                 R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
               }
               else {
                  // SetRingtoneService receives the item, the playlist folder and the ringtone
                  // type; its results come back to SetRingtoneReceiver.
                  Intent intent = new Intent(this, SetRingtoneService.class);

                  intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);

                  startService(intent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
      }
   }

   private String getTypeLabel(int type) {
      String label;

      // Only the ringtone, notification and alarm types have labels; any other type throws
      // IllegalArgumentException.
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return label;
   }

   private void playTrack(int index) {
      // The playlist's current index moves even when the service is not connected.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      // Playback starts only when the adapter has an item at the index and the service is
      // connected.
      if (((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
         startService(intent);

         // Clearing the cached title view makes the next updateSeekBar pull the new now-playing
         // text.
         trackTitleText = null;

         // When not yet bound, the play intent also binds the service, and onServiceConnected
         // refreshes the UI; otherwise the seek bar is refreshed now.
         if (! serviceBound) {
            serviceStarted = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      // Clears the fetch state at once; the dialog swap is posted to the handler, which was
      // created with the activity, so callbacks from task threads touch views only there.
      infoTask = null;
      pendingInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // Removes the progress dialog, fills the fields, starts at the top of the sheet and
               // shows dialog 2.
               removeDialog(3);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewErrorHtml(item.uri);
            }
         });
      }
   }

   // Entry point for the stream info callback.
   static void deliverTrackInfo(Audio282812 activity, AudioItem item, ShoutcastInfo info) {
      activity.showTrackInfo(item, info);
   }

   private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
      // The check compares by identity with ShoutcastInfo.empty(); only real stream data fills the
      // shoutcast section.
      if ((info != null) && (info != ShoutcastInfo.empty())) {
         String separator = System.getProperty("line.separator");

         if (info.getSongTitle().length() > 0) {
            // A song title is appended below the track title after one blank line, such as
            // "Station", blank line, "Song".
            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
         }
         else {
            trackInfoTitle = item.title;
         }

         // Builds five lines: online or offline (status 0 means offline), current and unique
         // listeners, peak, maximum and bitrate.
         trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }

      // Artist, album and year are cleared, so onPrepareDialog hides those sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private boolean isNewErrorHtml(String html) {
      // True for any non-null string that differs from lastErrorHtml; a null lastErrorHtml accepts
      // every non-null value.
      return (html != null) && ! html.equals(lastErrorHtml);
   }

   private boolean isCachedFileAvailable(String uri) {
      // Needs a bound cache service and a non-empty uri, then checks that the file at the
      // service's path exists.
      return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getFilePath(uri)).exists();
   }

   private void syncServicePlaylist(Playlist newPlaylist) {
      // Hands a newly loaded playlist to the service while keeping the service's place in it when
      // it already plays the same list.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service's playlist does not match and is not the same as the new one, the
            // method returns early and leaves the service's playlist in place.
            if (! servicePlaylist.matches((Object) playlist)) {
               if (! servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The service playlist's index is trusted only if it points at the service's
               // current item; otherwise the item is searched in the new playlist, first as an
               // item and then by uri, giving -1 when absent.
               int index = servicePlaylist.getCurrentIndex();

               if ((index == -1) ||
                           ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();

                  if (item != null) {
                     index = newPlaylist.indexOf(item);

                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               // An index of -1 leaves the new playlist's position unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The playback state is copied so the list rows show what the service is doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private void updateModeIcons() {
      // Both icons follow the stored preferences, not the playlist fields.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   private void startBlinking() {
      if ((blinkTask != null) && (currentTimeText != null)) {
         blinkTask.start();
         // The time text is made visible as the timer starts, so blinking starts from a visible
         // state.
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   private void stopBlinking() {
      if ((blinkTask != null) && (currentTimeText != null)) {
         blinkTask.stop();
         // Forces the time back to visible, since the timer may have stopped it while hidden.
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   private void resetSeekBar() {
      // Looks the bar up again if onStop dropped it, then shows position 0 and 0:00.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   // Does nothing; always returns false.
   private static boolean seekBarHook() {
      return false;
   }

   // Does nothing; always returns false.
   private static boolean cacheSyncHook() {
      return false;
   }

   // Does nothing; always returns true.
   private static boolean trackStartHook() {
      return true;
   }

   // Does nothing; always returns true.
   private static boolean nowPlayingHook() {
      return true;
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.SAVE", null,
                                 this, Audio282812_PlaylistManager.class);

      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                      "Audio282812_playlist.json");

      // The manager reads the playlist from its static current playlist, so it is set before the
      // SAVE intent goes out.
      Audio282812_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      Resources resources = getResources();

      if (imageButton != null) {
         // SHUFFLE keeps the current drawable and tints it with the primary color; every other
         // mode sets the shuffle drawable and the secondary tint.
         switch (mode) {
            case SEQUENTIAL:
               // Show a shuffle icon in a disabled status
               imageButton.setImageDrawable(
                          resources.getDrawable(R.drawable.ic_shuffle_black_24dp));

               imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               // Show a shuffle icon in an enabled status
               imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               // Show a shuffle icon in a disabled status
               imageButton.setImageDrawable(
                          resources.getDrawable(R.drawable.ic_shuffle_black_24dp));

               imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
      if (playlist != null) {
         // Shuffling reorders the activity's playlist; turning shuffle off only records the mode.
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist playlist2;

      if (audioService != null) {
         playlist2 = audioService.getPlaylist();
      }
      else {
         playlist2 = null;
      }

      if (playlist2 != null) {
         playlist2.shuffleMode = mode;

         // The service's playlist is shuffled only when its order differs from the activity's, so
         // a list already shuffled above, or one sharing that order, is not shuffled twice.
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // If both playlists aren't the same, shuffle the audio service's playlist.
            boolean different = true;

            if (playlist != null) {
               different = ! playlist2.hasSameOrder(playlist);
            }

            if (different) {
               playlist2.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // Save the shuffle mode as a preference
      SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((toastMsg != null) && (toastMsg.length() > 0)) {
         showToast(toastMsg);
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

      // OFF uses a secondary tint, ONE_TRACK the repeat-one icon, ALL_TRACKS the plain repeat icon
      // with a primary tint.
      if (imageView != null) {
         Resources resources = getResources();

         switch (mode) {
            case OFF:
               // Show a repeat icon in a disabled status
               imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               // Show repeat-one icon in an enabled status
               imageView.setImageDrawable(
                          resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));

               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               // Show repeat icon in an enabled status
               imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));

               int color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
               imageView.setColorFilter(color);

               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               // Show a repeat icon in a disabled status
               imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
      // The service and the playlist get the mode, the icon follows, then the choice is stored
      // under "REPEAT_MODE" with commit.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      // Save the repeat mode as a preference
      SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((toastMsg != null) && (toastMsg.length() > 0)) {
         showToast(toastMsg);
      }
   }

   private Playlist.RepeatMode getRepeatMode() {
      // The stored name decides whenever the preferences object exists, defaulting to OFF when
      // nothing is stored; the playlist and service modes are used only when it is null. An
      // unknown stored name makes valueOf throw.
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // Same rule as getRepeatMode, with SEQUENTIAL as the default under "PLAYLIST_MODE".
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private void savePlaylistState() {
      if (layoutManager != null) {
         // The first fully visible row is stored; with none visible, NO_POSITION is replaced by 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         // These go to the activity's private preferences, separate from the shared mode
         // preferences.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
               editor.putInt("listIndex", index);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void refreshPlaylistView() {
      if (recyclerView != null) {
         // The adapter is created once with this activity as context and both listeners; later
         // calls only swap its playlist.
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this, this, playlist,
                                                        R.layout.audio_list_row_audio282812));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         // See if we should restore the list position we saved earlier
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null) {
            // Scrolls back to the row stored by savePlaylistState, 0 if none.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }

         // A pending refresh starts track 0 when the service is stopped, or paused on another
         // playlist.
         if (pendingRefresh && (playlist != null) && (audioService != null)) {
            boolean serviceMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && (! serviceMatchesPlaylist))) {
               playTrack(0);
            }

            pendingRefresh = false;
         }
      }
   }

   private void updateSeekBar() {
      // Looked up on every call because onStop drops the cached bar.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         // The bar is live only while the service plays this playlist; otherwise it is disabled.
         if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               if (trackTitleText == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int seekPos = audioService.getPosition();

               // A position or duration of -1 is shown as 0:00.
               if (seekPos != -1) {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = audioService.getDuration();

               if (duration != -1) {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else {
                  setTotalTimeText("0:00");
               }

               // Starts the once-a-second progressUpdater loop while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek, and only when this playlist is the one playing;
                  // the time text follows the drag either way.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }

                        // But we update the time text either way
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   private void setTotalTimeText(String time) {
      // The view is looked up once and cached.
      if (totalTimeText == null) {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeText != null) {
         totalTimeText.setText(time);
      }
   }

   private void setCurrentTimeText(String time) {
      // Cached after the first lookup; the blink helpers need this field to be set.
      if (currentTimeText == null) {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeText != null) {
         currentTimeText.setText(time);
      }
   }

   private void expandPlaylist() {
      Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Audio282812_PlaylistManager.class);

      // Puts an empty playlist with the key, modes and owner into the manager's static slot; the
      // manager fills it from the resource arrays named in the extras.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

      builder.key = "Audio282812/playlist_768762_703316_282812";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();

      Audio282812_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio282812_track_files);
      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio282812_track_titles);
      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio282812_track_descriptions);
      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio282812_track_types);
      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                      "Audio282812_playlist.json");
      // The expanded playlist is written to Audio282812_playlist.json, and PLAYLIST_EXPANDED
      // brings it back.
      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      expandRefreshAction();
   }

   private static String getAnalyticsEventName() {
      // Gives "audio_event".
      String activityType = "Audio".toLowerCase();
      return activityType + "_event";
   }

   private void loadPlaylist(long maxAge) {
      // maxAge is in milliseconds; onCreate passes 0 while restoring track info. The manager
      // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282812.PlaylistManager.action.LOAD", null, this,
                                 Audio282812_PlaylistManager.class);

      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                      "Audio282812_playlist.json");

      intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAge);

      startService(intent);
   }

   private boolean isPlayingCurrentPlaylist() {
      // True only when the service is connected, a playlist exists and the service holds the same
      // playlist.
      return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
   }

   private void showToast(String msg) {
      if ((msg != null) && (msg.length() > 0)) {
         // One Toast is reused, so quick toggles replace its text instead of stacking messages.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   private void applyToolbarColors(int statusBarColor) {
      int themeResID;

      // -1 takes the primary color from the toolbar theme's primary text color, leaving the field
      // unchanged when the theme attribute is missing; any other value is used as is.
      if (statusBarColor == -1) {
         themeResID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

         if (themeResID != 0) {
            primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResID));
         }
      }
      else {
         primaryColor = statusBarColor;
      }

      // Secondary equals primary unless the toolbar theme supplies a secondary text color derived
      // from it.
      secondaryColor = primaryColor;

      themeResID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (themeResID != 0) {
         secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResID), primaryColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
      // later tint them by mode.
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
   }

   private void expandRefreshAction() {
      // Before the menu exists the request is remembered in startProgressWhenReady and carried out
      // in onCreateOptionsMenu.
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   void collapseRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      // Also drops a progress request that was still waiting for the menu.
      startProgressWhenReady = false;
   }

   // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
   // trackInfo fields.
   void updateTrackInfoView() {
   }

   void prepareTrackInfoDialog() {
   }

   private boolean canWriteSettings() {
      boolean writeOK = true;

      // Below API 23 the write-settings grant comes with installation, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         writeOK = Settings.System.canWrite(this);
      }

      return writeOK;
   }

   private boolean hasTelephony() {
      TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
      // without a phone.
      return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
   //endregion

   //region Runnables
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Updates the bar from the service's position and reposts itself every 1000 ms while
         // playing; once playback stops the loop ends until updateSeekBar starts it again.
         if (audioService != null) {
            if (seekBar != null) {
               int seekPos = audioService.getPosition();

               if (seekPos != -1) {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
               else {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBarHook();
            }
         }
      }
   };
   //endregion

   //region Public Methods
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio282812_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent screens come from the activity_000_classes array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared static checker with "material".
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   //endregion

   //region Fields
   private boolean serviceBound = false;
   /**
    * True from the bind request until onStop, so onStart binds only once.
    */
   private boolean serviceStarted = false;

   /**
    * Gate the context-menu entries and toolbar share item; all start enabled.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareAsActionEnabled = true;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * The running track-info fetch, or null; cancelled by the progress dialog's cancel listener and
    * onDestroy.
    */
   TrackInfoTask infoTask;

   /**
    * Created with the activity, so posted runnables run on that thread.
    */
   private final Handler handler = new Handler();

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheSyncTask syncTask;

   private View trackInfoView;
   /**
    * Scroll position of the info sheet; restored in onPrepareDialog, reset by showTrackInfo and
    * saved while the sheet shows.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are the content of dialog 2, filled by fillTrackInfo and kept across
    * recreation through the instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * The item whose info is being fetched; set by the info entry, cleared when the sheet shows or
    * the fetch is cancelled, and saved as a Parcelable.
    */
   AudioItem pendingInfoItem;
   /**
    * Compared by isNewErrorHtml and saved under "LastBad7Html".
    */
   volatile String lastErrorHtml;

   /**
    * True while dialog 2 is open; cleared by its OK and cancel listeners.
    */
   boolean showingTrackInfo;

   // The display rotation when the activity was created
   private int lastRotation = -1;

   /**
    * -1 means no pending action; otherwise a request code from 1 to 3 and the playlist position
    * for it.
    */
   private int pendingRequestCode = -1;
   private int pendingPermissionExtra = -1;

   private Playlist playlist;
   /**
    * Replaced from PodcastPreferences on every onStart.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   private CacheSession cacheHandle;
   private Toast toast = null;
   /**
    * Replaced by applyToolbarColors when the theme provides a color.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private boolean cacheBound;

   /**
    * Dropped in onStop and looked up again by updateSeekBar and resetSeekBar.
    */
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView trackTitleText;

   /**
    * Flipped on each tick so the time alternates between visible and invisible.
    */
   private boolean blinkVisible = false;

   /**
    * Each tick flips the time text's visibility; startBlinking and stopBlinking control the timer.
    */
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeText != null) {
            if (blinkVisible) {
               currentTimeText.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeText.setVisibility(View.INVISIBLE);
            }

            blinkVisible = ! blinkVisible;
         }
      }
   });

   private AudioCacheService audioCacheService;
   private AudioService audioService;

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The service is taken from the binder's serviceReference, then the seek bar, blink
         // state, playlist and mode icons are brought in line with it.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         updateSeekBar();
         seekBarHook();

         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if ((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service already holds the same non-empty playlist, the activity adopts the
            // service's instance so both work on one object; when the service has none or an empty
            // one, it gets the activity's playlist.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(cacheSyncHook());
                  cacheSyncHook();

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               // The activity may have loaded a playlist before the audio service connected.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(cacheSyncHook());
            }

            cacheSyncHook();

            // A refresh that waited for the connection starts track 0.
            if (pendingRefresh) {
               playTrack(0);
               pendingRefresh = false;
            }
         }

         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // On connect the cache service is told to load Audio282812_cache.dat.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;

         audioCacheService.queueLoad("Audio282812_cache.dat");
         cacheSyncHook();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Clears the bound flag and the cache handle; audioCacheService keeps its reference.
         cacheBound = false;
         cacheHandle = null;
         cacheSyncHook();
      }
   };
   //endregion
}
