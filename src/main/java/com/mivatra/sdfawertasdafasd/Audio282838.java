/*
 * Runs the screen for one fixed audio playlist: it shows the tracks in a RecyclerView, drives
 * playback through a bound AudioService and manages downloads through a bound AudioCacheService.
 * The playlist comes either straight from resource arrays or from Audio282838_PlaylistManager,
 * which loads, expands and saves it in the background. The manager hands the result over through
 * its static current playlist and reports by broadcast. Broadcast receivers registered in onStart
 * update the title, seek bar and play/pause buttons, and onStop unregisters them and unbinds the
 * service. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * and the service playlist. Context-menu entries for a track run the permission flow for setting
 * it as a ringtone, notification or alarm sound, and also open sharing, the track-info dialogs and
 * cache actions.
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
 * The activity is its own click, track-selection and context-menu listener, so view clicks,
 * adapter row taps and row context menus all come back to methods of this class.
 */
public class Audio282838 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the player broadcasts registered in onStart; the whole body runs only while the
	 * service is playing this activity's playlist, so broadcasts about another playlist leave this
	 * screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isServicePlayingPlaylist compares the local playlist with the service's playlist;
			// with no bound service it returns false and the intent is ignored.
			if (Audio282838.this.isServicePlayingPlaylist()) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					// A missing state name returns before the adapter refresh at the end of this
					// branch, so the list is not redrawn for it.
					if (stateName == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaybackState constant; the catch returns, skipping the list refresh
						// just as a null name does.
						state = AudioService.PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
						// Preparing shows the pause button, resets progress to zero and stops the
						// blinker, whose last tick may have left the time view invisible, so
						// visibility is restored by hand.
						case Preparing:
							if (Audio282838.this.audioService != null) {
								Audio282838.this
										.setTrackTitle(Audio282838.this.audioService.getNowPlayingText());
							}
							Audio282838.this.updatePlayPauseButtons(true);
							// progressBlinker toggles currentTimeView, so both must exist before
							// it is stopped and the view forced visible.
							if (Audio282838.this.progressBlinker != null && Audio282838.this.currentTimeView != null) {
								Audio282838.this.progressBlinker.stop();
								Audio282838.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Audio282838.this.seekBar != null) {
								Audio282838.this.seekBar.setProgress(0);
							}
							Audio282838.this.setCurrentTimeText("0:00");
							break;
						// Stopped resets the seek bar and time and shows the play button. onStop
						// sets seekBar to null, so it is looked up again here when a stop arrives
						// first.
						case Stopped:
							if (Audio282838.this.seekBar == null) {
								Audio282838.this.seekBar = (SeekBar) Audio282838.this
										.findViewById(R.id.seekbar);
							}
							if (Audio282838.this.seekBar != null) {
								Audio282838.this.seekBar.setProgress(0);
							}
							Audio282838.this.setCurrentTimeText("0:00");
							Audio282838.this.updatePlayPauseButtons(false);
							if (Audio282838.this.progressBlinker != null && Audio282838.this.currentTimeView != null) {
								Audio282838.this.progressBlinker.stop();
								Audio282838.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							// A real title is blanked on stop, but the no_track placeholder text
							// stays. Example: statusText "Song A" becomes "", while statusText
							// equal to getString(R.string.no_track) is left alone.
							if (Audio282838.this.statusText != null
									&& !Audio282838.this.statusText.equals(Audio282838.this
									.getString(R.string.no_track))) {
								Audio282838.this.setTrackTitle("");
							}
							break;
						// updateSeekBar reloads duration and position from the service and, while
						// playing, schedules progressUpdater for the one-second refresh.
						case Playing:
							Audio282838.this.updateSeekBar();
							Audio282838.this.updatePlayPauseButtons(true);
							if (Audio282838.this.progressBlinker != null && Audio282838.this.currentTimeView != null) {
								Audio282838.this.progressBlinker.stop();
								Audio282838.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// A pause starts the blinker, which flips the current time view on and off
						// until a later state stops it.
						case Paused:
							Audio282838.this.updatePlayPauseButtons(false);
							if (Audio282838.this.progressBlinker != null) {
								Audio282838.this.progressBlinker.start();
							}
							break;
						default:
							break;
					}
					// Redraws the rows after every parsed state so the adapter can show the new
					// playback state. trackList is set in onCreate and is not null-checked here.
					RecyclerView.Adapter adapter = Audio282838.this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
					// The extra is a position in the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration, and TimeFormatter.format turns it into
					// the time label.
					if (Audio282838.this.seekBar != null) {
						int position =
								intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						Audio282838.this.seekBar.setProgress(position);
						Audio282838.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
						action)) {
					// A null or empty text becomes the no_track string. If the service is stopped
					// and the title shows something other than that placeholder, an empty title is
					// shown instead of the new text.
					String nowPlaying =
							intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = Audio282838.this.getString(R.string.no_track);
					} else if (Audio282838.this.audioService != null) {
						if (Audio282838.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio282838.this.statusText != null) {
								if (!Audio282838.this.statusText.equals(Audio282838.this
										.getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}
					Audio282838.this.setTrackTitle(nowPlaying);
				} else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this block, so TRACK_CHANGED arrives and changes nothing.
					// A null message leaves the title unchanged.
					String errorMessage = intent.getStringExtra(
							"com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio282838.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for the playlist's tracks with the files on disk and with the
	 * service's playback state, off the UI thread. The activity field is dereferenced without a
	 * null check, so it must be set before execute. The result tells onPostExecute whether any
	 * entry changed.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean> {
		Audio282838 activity;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed = false;
			// With no playlist or no cache service nothing is touched and the task returns false.
			if (this.activity.playlist == null || this.activity.cacheService == null) {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}
			} else {
				// When isStorageAvailable is false, every downloaded entry fails the check below
				// and is marked not downloaded. autoDownload gates queued entries.
				boolean autoDelete = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a bound service the loop also syncs playing, streaming and paused status.
				// The else branch below only checks files.
				if (this.activity.audioService != null) {
					boolean sameTrack;
					AudioItem currentItem;
					// sameTrack tells whether the service holds this playlist. If it does not, the
					// empty AudioItem is used for comparison so the current-track status updates
					// are skipped.
					sameTrack = this.activity.playlist
							.isSameAs(this.activity.audioService.getPlaylist());
					if (sameTrack) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = this.activity.playlist.size();
					// The loop checks isCancelled before each item, so cancel(true) from onStop
					// ends it at the next item.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem currentItem2 = this.activity.playlist.getItem(i);
						if (currentItem2 != null) {
							String uri = currentItem2.uri;
							boolean isCurrentTrack = currentItem2.isSameTrack(currentItem);
							// Items without a cache entry skip the file and queue checks but can
							// still get a status below.
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cached = this.activity.cacheService.getItem(uri);
								if (cached.downloaded) {
									boolean valid;
									// A downloaded entry stays valid only if storage is available,
									// the uri is non-empty and the file at getFilePath(uri)
									// exists. Otherwise its flag is cleared and changed is set.
									if (!autoDelete || this.activity.cacheService == null || uri == null ||
											uri.length() <= 0 ||
											(!new File(this.activity.cacheService.getFilePath(uri))
													.exists())) {
										valid = false;
									} else {
										valid = true;
									}
									if (!valid) {
										this.activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cached.state;
								// Queued entries start downloading when auto-download is on, but
								// only for downloadable items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (currentItem2.isDownloadable() && !currentItem2.type
											.isLiveStream()) {
										this.activity.cacheService.download(currentItem2.uri, false,
												false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry for a track the service is not
									// on is reset to STOPPED. Example: the service moved from
									// track 2 to 3, so track 2's stale PLAYING becomes STOPPED.
									if (!sameTrack || !isCurrentTrack) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState
												.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused. A stopped service leaves the entry as it
							// is.
							if (sameTrack) {
								if (isCurrentTrack) {
									if (this.activity.audioService.isPlaying()) {
										if (this.activity.audioService.isStreaming()) {
											this.activity.cacheService.setStatus(uri, CacheItem.CacheState
													.STREAMING);
											changed = true;
										} else {
											this.activity.cacheService.setStatus(uri, CacheItem.CacheState
													.PLAYING);
											changed = true;
										}
									} else if (this.activity.audioService.isPaused()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState
												.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only file validity is checked. changed2 collects the
					// result, which is then copied into changed.
					int size = this.activity.playlist.size();
					boolean changed2 = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem currentItem2 = this.activity.playlist.getItem(i);
						if (currentItem2 != null) {
							String uri = currentItem2.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cached = this.activity.cacheService.getItem(uri);
								if (cached.downloaded) {
									boolean valid;
									if (!autoDelete || this.activity.cacheService == null || uri == null ||
											uri.length() <= 0 || !new File(this.activity.cacheService.getFilePath(uri))
													.exists()) {
										valid = false;
									} else {
										valid = true;
									}
									if (!valid) {
										this.activity.cacheService.setDownloaded(uri, false);
										changed2 = true;
									}
								}
							}
						}
					}
					changed = changed2;
				}
			}
			// Boxes the flag for onPostExecute, which redraws the list only when something
			// changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or one with no changes leaves the list alone, so no redraw happens
			// after onStop has cancelled it.
			if (!isCancelled() && result && this.activity.trackList != null) {
				RecyclerView.Adapter t = this.activity.trackList.getAdapter();
				if (t != null) {
					t.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. Loaded and expanded playlists are read from
	 * Audio282838_PlaylistManager's static current playlist, not from the intent, then get the
	 * saved modes applied and go into the list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// passToService stays true when the service has no playlist or holds an equal one,
				// and is false with no service or a different playlist. Example: service playlist
				// null gives true; a different playlist gives false.
				boolean passToService = true;
				if (Audio282838.this.audioService == null
						|| Audio282838.this.audioService.getPlaylist() != null
						&& !Audio282838.this.audioService.getPlaylist().isSameAs(Audio282838.this.playlist)) {
					passToService = false;
				}
				// Modes are read from preferences before the loaded playlist is assigned, so the
				// user's saved shuffle and repeat choices override whatever the file stored.
				Playlist.RepeatMode mode = Audio282838.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio282838.this.loadShuffleMode();
				Playlist loadedPlaylist = Audio282838_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio282838.this.playlist = loadedPlaylist;
					Audio282838.this.playlist.repeatMode = mode;
					Audio282838.this.playlist.shuffleMode = shuffleMode;
					// syncPlaylist keeps the service's current track and playback state in line
					// with the new instance before the list is rebuilt.
					Audio282838.this.syncPlaylist(Audio282838.this.playlist);
					Audio282838.this.refreshTrackList();
					Audio282838.this.updateShuffleIndicator(Audio282838.this.loadShuffleMode());
					Audio282838.this.updateRepeatIndicator(Audio282838.this.loadRepeatMode());
					// The loaded playlist is written back with the applied modes; the expanded
					// branch below does not save, since its EXPAND request already asked for
					// SAVE_AFTER_EXPANDING.
					Audio282838.this.savePlaylist();
					// startIndex is reset to 0 each time the playlist is handed to the service,
					// the same pattern used wherever setPlaylist is called.
					if (passToService) {
						Audio282838.this.audioService.setPlaylist(Audio282838.this.playlist);
						Audio282838.this.audioService.startIndex = 0;
					}
					Audio282838.this.updateSeekBar();
					// When the service is paused on this playlist the blinker restarts, as a fresh
					// list load would otherwise show a steady time.
					if (Audio282838.this.audioService != null && Audio282838.this.isServicePlayingPlaylist()
							&& Audio282838.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio282838.this.progressBlinker != null) {
							Audio282838.this.progressBlinker.start();
						}
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// No stored playlist could be loaded, so it is rebuilt from resources through the
				// manager; the result comes back as PLAYLIST_EXPANDED or ERROR.
				Audio282838.this.expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				// Same handling as PLAYLIST_LOADED, except that nothing is saved here and the
				// refresh animation is stopped even when no playlist came back.
				boolean passToService = true;
				if (Audio282838.this.audioService == null
						|| Audio282838.this.audioService.getPlaylist() != null
						&& !Audio282838.this.audioService.getPlaylist().isSameAs(Audio282838.this.playlist)) {
					passToService = false;
				}
				Playlist.RepeatMode mode = Audio282838.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio282838.this.loadShuffleMode();
				Playlist loadedPlaylist = Audio282838_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio282838.this.playlist = loadedPlaylist;
					Audio282838.this.playlist.repeatMode = mode;
					Audio282838.this.playlist.shuffleMode = shuffleMode;
					Audio282838.this.syncPlaylist(Audio282838.this.playlist);
					Audio282838.this.refreshTrackList();
					Audio282838.this.updateShuffleIndicator(Audio282838.this.loadShuffleMode());
					Audio282838.this.updateRepeatIndicator(Audio282838.this.loadRepeatMode());
					if (passToService) {
						Audio282838.this.audioService.setPlaylist(Audio282838.this.playlist);
						Audio282838.this.audioService.startIndex = 0;
					}
				}
				Audio282838.this.stopRefreshAnimation();
			} else if (!"com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)
					&& "com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				// Only ERROR reaches here. Its STATUS extra is parsed and an unknown name returns
				// through the catch. Only ERROR_EXPANDING stops the refresh animation; other
				// statuses are ignored.
				String s = intent.getStringExtra(
						"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus playlistStatus;
					try {
						playlistStatus = PlaylistStatus.valueOf(s);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio282838.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService; its
	 * onReceive changes no activity state for either one.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(
					action)) {
				"com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no_track string, and it
	 * is saved and restored across recreation.
	 */
	private String statusText;

	private static boolean initialized = true;
	/**
	 * Shared static helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

	/**
	 * -1 means unset; onCreate replaces it with ColorUtils.getAppNameResId, and the value is later
	 * passed to ColorUtils.getAppName for share text.
	 */
	int defaultColor = -1;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission
	 * answer, with -1 meaning none pending. The two are set and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * The activity's playlist; when the service already holds an equal one, onServiceConnected
	 * replaces this with the service's instance so both refer to one object.
	 */
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting tint values, overwritten by applyToolbarColors in onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private int toolbarColor;
	/**
	 * Set in onServiceConnected from the binder; onDestroy sets it to null, and a disconnect
	 * clears only serviceBound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when a bind has been requested, so onStart and playTrack do not bind a second time while
	 * one is pending. onStop clears it after unbinding.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * Switches that decide which context-menu entries are added and which chosen entries act;
	 * shareActionEnabled controls the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility phase for the blinker; the next tick shows the time view when it is true and
	 * hides it when it is false.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so posts from task callbacks run the dialog updates on the thread
	 * that owns the views.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Cancelled and set to null in onStop.
	 */
	private Audio282838.CacheCleanupTask cacheTask;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * When true, track 0 is played the first time both the playlist and the service are ready.
	 * onCreate resets it to false.
	 */
	private boolean autoStartPending;

	/**
	 * Chooses between the playlist manager path and building from resources. It also controls
	 * saving in onStop and reloading in onRestart, and is kept in instance state.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private CacheSession cacheLoader;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Track-info dialog state, kept in fields and in instance state so an open dialog and its
	 * scroll position survive recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the text given by a failed metadata fetch with code -3 or -1; isNewHtml compares item
	 * uris with it to skip another fetch. volatile makes a write from a task thread visible to the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Kept from onCreateOptionsMenu so the refresh animation can be started and stopped later; it
	 * is null when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when an animation is asked for before the menu exists; onCreateOptionsMenu then starts
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and kept
	 * in instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Connects to the playback service and lines its playlist up with the activity's. If the
	 * service holds a non-empty equal playlist, the activity adopts that instance. If it holds
	 * none or an empty one, the activity's playlist is handed over. A different non-empty playlist
	 * is left as it is.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceReference yields the AudioService
			// instance.
			Audio282838.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio282838.this.serviceBound = true;
			Audio282838.this.updateSeekBar();
			if (Audio282838.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio282838.this.progressBlinker != null) {
					Audio282838.this.progressBlinker.start();
				}
			}
			// Reconciling needs both a local playlist and a service. Without a local playlist the
			// connection still updates the indicators below.
			if (Audio282838.this.playlist != null && Audio282838.this.audioService != null) {
				Playlist servicePlaylist = Audio282838.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio282838.this.playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance means index and state changes the
						// service makes show in the list without copying.
						Audio282838.this.playlist = servicePlaylist;
						Audio282838.this.audioService.startIndex = 0;
						Audio282838.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio282838.this.trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service gets this playlist with auto-play off.
					Audio282838.this.audioService.setPlaylist(Audio282838.this.playlist);
					Audio282838.this.audioService.startIndex = 0;
					Audio282838.this.audioService.setAutoPlay(false);
				}
				// A pending auto-start plays track 0 once the service is known, and the flag is
				// cleared so it happens only once.
				if (Audio282838.this.autoStartPending) {
					Audio282838.this.playTrack(0);
					Audio282838.this.autoStartPending = false;
				}
			}
			Audio282838.this.updateShuffleIndicator(Audio282838.this.loadShuffleMode());
			Audio282838.this.updateRepeatIndicator(Audio282838.this.loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Audio282838.this.serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service and asks it to load the cache index from the fixed file name
	 * Audio282838_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio282838.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio282838.this.cacheBound = true;
			Audio282838.this.cacheService.queueLoad("Audio282838_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// On disconnect cacheLoader is dropped too, but cacheService keeps its reference.
			Audio282838.this.cacheBound = false;
			Audio282838.this.cacheLoader = null;
		}
	};

	// Toggles the current time view on and off while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks without a time view do nothing, so blinkState keeps its phase until the view
			// exists.
			if (Audio282838.this.currentTimeView != null) {
				if (Audio282838.this.blinkState) {
					Audio282838.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio282838.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio282838.this.blinkState = !Audio282838.this.blinkState;
			}
		}
	});

	// Refreshes the seek bar once a second while the service is playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio282838.this.audioService != null) {
				if (Audio282838.this.seekBar != null) {
					int position = Audio282838.this.audioService.getPosition();
					// -1 means the service has no position; the seek bar gets -1 and the label
					// shows 0:00.
					if (position != -1) {
						Audio282838.this.seekBar.setProgress(position);
						Audio282838.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio282838.this.seekBar.setProgress(position);
						Audio282838.this.setCurrentTimeText("0:00");
					}
					// The callback re-posts itself only while the service plays, so the loop ends
					// on pause or stop; updateSeekBar starts it again.
					if (Audio282838.this.audioService.isPlaying()) {
						Audio282838.this.seekBar.postDelayed(Audio282838.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Checks external storage, the item and the device, then starts SetRingtoneService with the
	 * item, the playlist folder and the RingtoneManager type. Failures are reported as long
	 * toasts. type must be one of the three RingtoneManager constants, because getSoundTypeName
	 * throws for others.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		String extStorageState = Environment.getExternalStorageState();
		// Unmounted or missing external storage stops here with a toast naming the sound type.
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(Audio282838.this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();

		} else {
			if (playlist != null) {
				// An out-of-range index gives null and the error toast rather than an exception.
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio282838.this,
								this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a phone radio, so other devices get a toast. Notification
						// and alarm sounds are not limited this way.
						Toast.makeText(Audio282838.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service sets the sound and reports back with RINGTONE_SET or ERROR
						// broadcasts.
						Intent serviceIntent = new Intent(Audio282838.this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE",
								type);
						this.startService(serviceIntent);
					}
				} else {
					Toast.makeText(Audio282838.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio282838.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Taps on a row start that track through playTrack; negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			this.playTrack(position);
			getEventKey();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu. The group ID carries the action (1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 track info), and the item ID carries the row position, which onContextItemSelected
	 * reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// The track-info entry is added only when the row has an item; a null item
					// gets the generic header and no info entry.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a phone device, matching the check in
				// setItemAsSound.
				if (this.ringtoneMenuEnabled && isPhoneDevice()) {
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
	}

	/**
	 * Builds the sharing text from an item's tags. The title comes first, then a parenthesised
	 * list of artist, album and year that are present, then the uri if it is shareable. The result
	 * is passed into the listening_to string. Without a title the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				nowPlaying = itemTitle;
				String artistText = item.artist;
				String albumText = item.album;
				String yearText = item.year;

				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;
				// Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann,
				// 1999)". With album "Hits" and no artist it gives "Song (Hits, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artistText;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", " + albumText;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + yearText;
						}
					} else if (hasAlbum) {
						nowPlaying = nowPlaying + albumText;
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + yearText;
						}
					} else if (hasYear) {
						nowPlaying = nowPlaying + yearText;
					}
					nowPlaying = nowPlaying + ")";
				}
				// A shareable uri is appended after a space, e.g. "Song (Ann) " followed by the
				// uri.
				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			} else {
				// Without a title the uri alone is used. An item with neither title nor uri passes
				// "" into listening_to.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the pending request and then runs the storage-permission step. When the permission
	 * is held it acts at once and clears the pending state. Otherwise it asks, with a rationale
	 * dialog first when the platform wants one. The sound type (1 to 3) serves as the request
	 * code, and onRequestPermissionsResult maps it back.
	 */
	private void requestStoragePermission(int soundType, int itemIndex) {
		this.pendingRequestCode = soundType;
		this.pendingItemIndex = itemIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -2 is DialogInterface.BUTTON_NEGATIVE: the user declined, so the
							// pending request is dropped.
							case -2:
								Audio282838.this.pendingRequestCode = -1;
								Audio282838.this.pendingItemIndex = -1;
								break;
							// -1 is BUTTON_POSITIVE; the system request uses pendingRequestCode,
							// which still holds this call's sound type.
							case -1:
								ActivityCompat
										.requestPermissions(Audio282838.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												Audio282838.this
														.pendingRequestCode);
								break;
							default:
								Audio282838.this.pendingRequestCode = -1;
								Audio282838.this.pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio282838.this.pendingRequestCode = -1;
						Audio282838.this.pendingItemIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt is shown directly with the sound
				// type as request code.
				ActivityCompat.requestPermissions(Audio282838.this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		} else {
			// Case values match the context-menu group IDs 1 to 3 and map to the RingtoneManager
			// types.
			switch (soundType) {
				case 1:
					this.setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
	 * PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent loadPlaylistIntent =
				new Intent("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.action.LOAD", null,
						this, Audio282838_PlaylistManager.class);
		loadPlaylistIntent
				.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
						"Audio282838_playlist.json");
		loadPlaylistIntent
				.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		this.startService(loadPlaylistIntent);
	}

	/**
	 * Fills the track-info fields for a live stream. The info is compared by identity with
	 * ShoutcastInfo.empty(). Artist, album and year are cleared and the description comes from the
	 * item.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line and the
			// song, e.g. "Radio X", empty line, "Artist - Song".
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline status (status non-zero counts as online),
			// current and unique listeners, peak, maximum and bitrate, joined by the platform line
			// separator.
			this.trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called from the metadata callback. It clears the task fields right away, then posts to the
	 * UI thread to swap the progress dialog (id 3) for the info dialog (id 2) with scroll reset to
	 * the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio282838.this.removeDialog(3);
					Audio282838.this.setShoutcastTrackInfo(item, shoutcastInfo);
					Audio282838.this.trackInfoScrollY = 0;
					Audio282838.this.showingTrackInfo = true;
					Audio282838.this.showDialog(2);
					Audio282838.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with the accent color; SEQUENTIAL and the default
	 * reset the drawable and use the plainer icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
				(ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator
							.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, persists the choice under PLAYLIST_MODE and shows the message if it is non-empty.
	 * Turning shuffle on reshuffles the local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled again only when its order differs from the
				// freshly shuffled local one. When the two already share an order, as when they
				// are one instance, a second shuffle is skipped.
				boolean same =
						this.playlist != null ? servicePlaylist.hasSameOrder(this.playlist) : false;
				if (!same) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);
		// The mode is stored in the shared file that loadShuffleMode reads; commit writes before
		// returning.
		SharedPreferences prefs =
				this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("PLAYLIST_MODE", mode.name());
				prefsEd.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Shows the repeat mode. OFF uses the plain repeat icon in icon color, ONE_TRACK uses the
	 * repeat-one icon in accent color, and ALL_TRACKS uses the plain icon in accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator
							.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator
							.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator
							.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes a repeat mode to the service and the local playlist, updates the indicator, stores it
	 * under REPEAT_MODE and shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs =
				this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", mode.name());
				prefsEd.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist;
	 * otherwise the play button shows. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean serviceIsPlayingPlaylist = playing && this.isServicePlayingPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (serviceIsPlayingPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (serviceIsPlayingPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null uri or one equal to the remembered failure text, so onPrepareDialog
	 * shows empty info instead of fetching again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * One Toast is created and reused, so a new message replaces the one on screen instead of
	 * queueing behind it. Null or empty text shows nothing.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}

	/**
	 * Records the pending sound request and explains the need for the write-settings permission.
	 * OK opens the system screen for this package with request code 50, and onActivityResult
	 * continues to the storage step once the permission is granted.
	 */
	private void requestWriteSettingsPermission(int soundType, int itemIndex) {
		this.pendingRequestCode = soundType;
		this.pendingItemIndex = itemIndex;
		showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Audio282838.this.pendingRequestCode = -1;
						Audio282838.this.pendingItemIndex = -1;
						break;
					// -1 is BUTTON_POSITIVE; pending values are kept so onActivityResult can
					// continue with them.
					case -1:
						Intent ringtoneIntent =
								new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						ringtoneIntent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						Audio282838.this.startActivityForResult(ringtoneIntent, 50);
						break;
					default:
						Audio282838.this.pendingRequestCode = -1;
						Audio282838.this.pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio282838.this.pendingRequestCode = -1;
				Audio282838.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The view is looked up on first use and cached; a layout without time_total makes this a
	 * no-op.
	 */
	private void setTotalTimeText(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	/**
	 * Works out the accent and icon colors and tints the player controls. A swatchTextColor of -1
	 * means no swatch, so the accent comes from the toolbar theme's primary text color, if that
	 * attribute is set, and otherwise keeps its previous value.
	 */
	private void applyToolbarColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = swatchTextColor;
		}
		// The icon color starts equal to the accent and becomes the theme's secondary text color,
		// based on the accent, when a toolbar theme is set.
		this.iconColor = this.accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView trackTime = (TextView) this.findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(this.accentColor);
		}
		ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Looked up lazily and cached; onStop does not clear this one.
	 */
	private void setCurrentTimeText(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * Plays the row at index. It sets the local current index, checks the row through the adapter,
	 * hands the playlist to the service and starts the play action with TRACK_INDEX. Nothing is
	 * played when there is no adapter, no item at that row or no service.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		// trackList is set in onCreate and used here without a null check.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
				this.startService(playIntent);
				// Clearing the cached title view makes the next updateSeekBar look it up again and
				// write the service's now-playing text into it.
				this.trackTitleView = null;
				// When not yet bound, the play intent is also used to bind; otherwise the seek bar
				// is refreshed at once.
				if (!this.serviceBound) {
					this.serviceStartRequested = true;
					this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updateSeekBar();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * statusText is recorded even when the title view is missing, so the text survives until a
	 * view exists or the state is saved.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Gives the service a new playlist instance while keeping its place. If the service's playlist
	 * no longer matches the activity's and is not equal to the new one, the method returns and the
	 * service keeps its own. Otherwise the current track index and playback state are carried
	 * over. With no service or a null newPlaylist nothing happens.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist still matches the activity's, the index search is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					} else {
						// The service's index is used when the item at that index is the service's
						// current item. Otherwise the current item is searched in the new list,
						// first as an item and then by uri.
						int currentIndex = servicePlaylist.getCurrentIndex();
						// Example: the service index is -1 and its current item has uri "b.mp3",
						// which is row 2 of the new list, so the new playlist's current index
						// becomes 2.
						if (currentIndex == -1 || !AudioItem
								.areSame(servicePlaylist.getItem(currentIndex),
										this.audioService.getCurrentItem())) {
							AudioItem currentItem = this.audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = newPlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						// An index that is not valid for the new list, such as -1 when the track
						// was not found, leaves the new playlist's index unchanged.
						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}
				}
				// Copying the playback state lets the list mark the current row with the service's
				// actual state.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Rebuilds the playlist from resources through the playlist manager. It seeds the manager's
	 * current playlist from an expander holding the key, source, saved modes and owner class. It
	 * then sends the resource array IDs and saves after expanding. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.action.EXPAND", null,
						this.getApplicationContext(), Audio282838_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio282838/playlist_768762_703316_282838";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The manager reads its starting playlist from this static slot, so it must be set before
		// the service is started.
		Audio282838_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282838_track_files);
		expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282838_track_titles);
		expandIntent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282838_track_descriptions);
		expandIntent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282838_track_types);
		expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282838_playlist.json");
		expandIntent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshAnimation();
	}

	/**
	 * Shows the current playlist by creating the adapter the first time or swapping the playlist
	 * into the existing one. It then scrolls to the row saved by savePlaybackState, and starts a
	 * pending auto-start under the rule noted below.
	 */
	private void refreshTrackList() {
		if (this.trackList != null) {
			if (this.trackList.getAdapter() == null) {
				this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio282838));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			// getPreferences is this activity's own file, separate from the named file that holds
			// the shuffle and repeat modes.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.autoStartPending && this.playlist != null && this.audioService != null) {
				boolean sameTracks = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-start plays track 0 when the service is stopped, or when it is paused on
				// a different playlist. The flag is cleared either way, so it fires at most once.
				if (this.audioService.isStopped() ||
						this.audioService.isPaused() && !sameTracks) {
					this.playTrack(0);
				}
				this.autoStartPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when the key is
	 * missing. A stored name that is not a RepeatMode constant makes valueOf throw. The playlist,
	 * service and OFF fallback is used only when no preferences object comes back.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs =
				this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads the shuffle mode under PLAYLIST_MODE the same way loadRepeatMode reads repeat, using
	 * the playlist, then the service, then SEQUENTIAL only when there is no preferences object.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs =
				this.getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// A stored name that is not a ShuffleMode constant makes valueOf throw. A missing key
			// gives SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the scroll position, the playlist's playback state name and current index to this
	 * activity's preferences. Without a layout manager nothing is written.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, e.g. an empty list, so 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefPrefs = prefs.edit();
				if (prefPrefs != null) {
					prefPrefs.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						prefPrefs.putString("playerState", this.playlist.playbackState.name());
						prefPrefs.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefPrefs.commit();
				}
			}
		}
	}

	/**
	 * True only with a service and a local playlist that isSameAs the service's playlist; the
	 * service's playlist may be null.
	 */
	private boolean isServicePlayingPlaylist() {
		if (this.audioService != null && this.playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			return this.playlist.isSameAs(servicePlaylist);
		}
		return false;
	}

	/**
	 * On API 23 and later writing system settings needs a separate grant; earlier versions have it
	 * with the manifest permission.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// 0 is TelephonyManager.PHONE_TYPE_NONE, so tablets without a radio count as non-phone,
		// while a missing manager counts as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view as a busy sign. Before the menu exists the request is
	 * deferred through startProgressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the refresh action if present and drops a deferred request, so a later menu
	 * creation does not start the animation.
	 */
	void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	// The track-info helpers call these around filling the fields; onPrepareDialog shows them.
	void updateTrackInfoViews() {
	}

	void prepareTrackInfoDialog() {
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The view is looked
	 * up again on each call because onStop clears it. The bar is enabled only while the service
	 * holds this playlist.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isServicePlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				// Without a loaded track the bar is just reset to zero and keeps its earlier
				// maximum.
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is refreshed from the service only when the cached view is null,
					// i.e. after playTrack or onStop cleared it.
					if (this.trackTitleView == null) {
						String trackTitle = this.audioService.getNowPlayingText();
						this.setTrackTitle(trackTitle);
					}
					// -1 means no position is known, so progress and label fall back to 0 and
					// 0:00; the same holds for a duration of -1.
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					// Starts the once-a-second progressUpdater loop, which ends by itself when
					// playback stops.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// otherwise the label still follows the thumb.
						if (fromUser && Audio282838.this.audioService != null) {
							if (Audio282838.this.isServicePlayingPlaylist()) {
								Audio282838.this.audioService.seekTo(progress);
							}
							Audio282838.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				// A service on another playlist, or none, leaves the bar disabled so it cannot
				// seek the wrong track.
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Writes the current playlist through the playlist manager. The playlist goes through the
	 * static current slot, so it must be set before the SAVE intent starts the service; completion
	 * comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent =
				new Intent("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.action.SAVE", null, this,
						Audio282838_PlaylistManager.class);
		savePlaylistIntent
				.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
						"Audio282838_playlist.json");
		Audio282838_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(savePlaylistIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio282838_activity_title);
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
	 * Parent class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio282838.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. Once settings can be
		// written, the pending sound request goes on to the storage-permission step; otherwise it
		// is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the player control clicks. Play, pause and stop are sent as service intents. Prev and
	 * next go to the service when it holds this playlist, and otherwise only move the local index
	 * and redraw. Shuffle toggles, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					// Play resumes at the playlist's current index, or 0 without a playlist, and
					// PLAYER_TYPE 0 is always sent from here.
					int playIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
							playIndex);
					playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent =
							new Intent(this.audioService.getPauseAction(), null, this,
									this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent =
							new Intent(this.audioService.getStopAction(), null, this,
									this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist it moves tracks itself; the local fallback
				// below only changes which row is current, without starting playback.
				if (this.isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter t = this.trackList.getAdapter();
					if (t != null) {
						t.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter t = this.trackList.getAdapter();
					if (t != null) {
						t.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The next shuffle mode is picked from the stored mode, not the playlist field, so
				// the button agrees with the options menu radio items.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycle order: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs a chosen row action. The item ID holds the row position and the group ID picks the
	 * action. Handled groups return true; unknown groups and position -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean completed;
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				// Sound groups 1 to 3 first make sure system settings can be written, then go
				// through the storage-permission step before setItemAsSound.
				case 1:
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(1, position);
						} else {
							this.requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(2, position);
						} else {
							this.requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(3, position);
						} else {
							this.requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					// Shares the row's text from buildNowPlayingText, falling back to listening_to
					// with the app name when the text is empty.
					if (this.shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String nowPlaying = this.buildNowPlayingText(item);
								if (nowPlaying.length() == 0) {
									nowPlaying = this.getString(R.string.listening_to,
											ColorUtils.getAppName(this, this.defaultColor));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlaying);
							} else {
								Toast.makeText(Audio282838.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast
									.makeText(Audio282838.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				// Remembers the item and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the metadata or tag fetch.
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							this.gettingTrackInfoItem = item;
							this.showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 both download downloadable, non-live items, differing in the
				// autoplay flag (true for 11, false for 12). The bound cache service is used when
				// present, otherwise an intent starts it.
				case 11:
					if (this.playlist != null) {
						AudioItem itemAt = this.playlist.getItem(position);
						if (itemAt != null) {
							if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
								if (this.cacheService != null) {
									this.cacheService.download(itemAt.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
											itemAt.uri);
									intent
											.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
									this.startService(intent);

								}
								getEventKey();
								this.getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem itemAt = this.playlist.getItem(position);
						if (itemAt != null) {
							if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
								if (this.cacheService != null) {
									this.cacheService.download(itemAt.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
											itemAt.uri);
									intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
											false);
									this.startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the choice does nothing.
				case 13:
					if (this.playlist != null && cacheService != null) {
						AudioItem itemAt = this.playlist.getItem(position);
						if (itemAt != null) {
							this.cacheService.cancelDownload(itemAt.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the chosen row.
				case 14:
					this.playTrack(position);
					getEventKey();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrack(position);
					getEventKey();
					this.getActivityTitleForAnalytics();
					break;
				// Pause, like stop in group 17, is sent only when the row is the current track of
				// the playlist the service holds.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						boolean sameTracks = this.playlist.isSameAs(this.audioService.getPlaylist());
						if (sameTracks && this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent pauseIntent =
									new Intent(this.audioService.getPauseAction(), null, this,
											this.audioService.getClass());
							this.startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
									this.audioService.getClass());
							this.startService(stopIntent);
						}
					}
					break;
				// Rewind: for the service's current row it seeks to 0 and clears cached progress.
				// For other rows only the cached progress is cleared, which needs the cache
				// service.
				case 18:
					boolean updateList = false;
					if (this.audioService != null && this.playlist != null) {
						boolean sameTracks = this.playlist.isSameAs(this.audioService.getPlaylist());
						if (sameTracks && this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(position), 0);
							}
							updateList = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter t = this.trackList.getAdapter();
							if (t != null) {
								t.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when not bound.
				case 19:
					if (this.playlist != null) {
						AudioItem itemAt = this.playlist.getItem(position);
						if (itemAt != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(itemAt.uri);
							} else {
								Intent intent = new Intent(
										"com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
										itemAt.uri);
								this.startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			completed = true;
		} else {
			completed = super.onContextItemSelected(menuItem);
		}
		return completed;
	}

	/**
	 * Builds the screen and starts getting the playlist. It inflates the player controls and wires
	 * their clicks, then sets up the list and restores saved dialog and title state. Next it
	 * either loads or expands through the playlist manager or builds the playlist from resources.
	 * Finally it sets the volume stream, loads the ad and tints the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio282838_activity_title);

		// The music_controls layout is inflated into the stub; with NO_ID the inflated root keeps
		// the id from its layout instead of taking one from the stub.
		ViewStub musicControlStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControlStub.inflate();
			if (inflated == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) this.findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton resetShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (resetShuffle != null) {
			resetShuffle.setOnClickListener(this);
		}
		ImageButton resetRepeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (resetRepeat != null) {
			resetRepeat.setOnClickListener(this);
		}
		// The layout must contain the recycler view, since trackList is used without a null check
		// here and elsewhere.
		this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(this.layoutManager);
		if (this.defaultColor == -1) {
			this.defaultColor = ColorUtils.getAppNameResId(this);
		}
		// list0Appeared records that a track-info fetch was in progress when state was saved; like
		// an open info dialog, it forces a fresh load with max age 0.
		boolean list0Appeared = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfoItem != null) {
				list0Appeared = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is shown right away instead of waiting for a service broadcast.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.autoStartPending = false;
		// When the playlist manager is idle, the activity starts the work itself. When it is busy,
		// the result arrives later by broadcast.
		if (!Audio282838_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio282838_track_types, R.array.Audio282838_track_files);
			// Expandable playlists go through the manager with a 24-hour max age, or 0 when
			// restoring track info; others are built here from the resource arrays.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylistService(this.showingTrackInfo || list0Appeared ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio282838/playlist_768762_703316_282838";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio282838_track_files,
						R.array.Audio282838_track_titles, R.array.Audio282838_track_descriptions,
						R.array.Audio282838_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = this.loadShuffleMode();
				trackExpander.repeatMode = this.loadRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				this.playlist = trackExpander.build();
				this.refreshTrackList();
			}
		} else {
			// The manager is busy and its result arrives by broadcast. A fresh start works out
			// expandability itself, since there is no saved value.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio282838_track_types, R.array.Audio282838_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio282838_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this,
				(LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 means no swatch color yet, so the colors come from the toolbar theme until
		// onToolbarSwatchReady.
		this.applyToolbarColors(-1);
	}

	/**
	 * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog shown while track
	 * info is fetched. Id 2 shows the track info, and onPrepareDialog fills it each time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progress =
								new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so its callback does not open the info dialog later.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio282838.this.trackInfoTask != null) {
							Audio282838.this.trackInfoTask.cancel(true);
							Audio282838.this.trackInfoTask = null;
							Audio282838.this.gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				// Both OK and cancel clear showingTrackInfo, so a recreated activity does not
				// reopen the dialog.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Audio282838.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio282838.this.showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps the share action when enabled and keeps the refresh item
	 * only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is saved for start and stop calls, and a start requested before the
		// menu existed runs now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Stops the blinker, cancels a running track-info fetch and drops the service reference;
	 * unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressBlinker.stop();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Handles the toolbar and overflow actions. The share, stop, refresh and goto entries report
	 * handled, and the repeat entries do so when a playlist exists. The shuffle entries do not, so
	 * the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean completed = false;
		switch (menuItem.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				// With a loaded track the share text uses the service's now-playing text unless it
				// is empty or the no_track placeholder, plus the current item's shareable uri.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + item.uri;
					}
				} else {
					// Without a service track the local current item is described; index -1 leaves
					// the text empty, so the app name fallback below is used.
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						AudioItem item3 = this.playlist.getCurrentItem();
						nowPlaying = this.buildNowPlayingText(item3);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to,
							ColorUtils.getAppName(this, this.defaultColor));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
				this.startActivity(shareIntent);
				completed = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(stopIntent);
				}
				completed = true;
				break;
			// Saves the scroll position before rebuilding, so refreshTrackList can restore it when
			// the expanded list arrives.
			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				getEventKey();
				this.getActivityTitleForAnalytics();
				completed = true;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					completed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					completed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					completed = true;
				}
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				completed = true;
				break;
		}
		return completed || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the scroll position and playback state each time the screen goes to the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs before display. For id 3 it starts the fetch the progress dialog
	 * waits for: Shoutcast metadata for live streams, and file tags from an asset or a remote uri
	 * otherwise. For id 2 it shows each info section only when it has text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3:
				final AudioItem item = this.gettingTrackInfoItem;
				if (item != null) {
					// Live streams fetch metadata unless their uri matches the last failure text,
					// in which case the dialog opens at once with empty info.
					if (item.type.isLiveStream()) {
						if (this.isNewHtml(item.uri)) {
							this.gettingTrackInfoItem = item;
							MetadataFetchTask.LoadCallback metadataListener = new MetadataFetchTask.LoadCallback() {
								@Override
								public void onResult(ShoutcastInfo info) {
									Audio282838.this.showTrackInfo(item, info);
								}

								@Override
								public void onError(String text, int code) {
									// Only codes -3 and -1 are remembered, so later requests for
									// that stream skip the fetch; other error codes leave
									// lastBadHtml unchanged.
									if (code == -3 || code == -1) {
										Audio282838.this.lastBadHtml = text;
									}
								}
							};
							// The task is kept in trackInfoTask so cancelling the progress dialog
							// or onDestroy can cancel it.
							MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
							this.trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							this.showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						this.gettingTrackInfoItem = item;
						TrackInfoCallback tagListener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo tags) {
								// Nothing read leaves every tag null, as a file without tags does.
								final String title = tags != null ? tags.title : null;
								final String album = tags != null ? tags.album : null;
								final String artist = tags != null ? tags.artist : null;
								final String year = tags != null ? tags.year : null;
								Audio282838.this.trackInfoTask = null;
								Audio282838.this.gettingTrackInfoItem = null;
								if (Audio282838.this.uiHandler != null) {
									Audio282838.this.uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											Audio282838.this.removeDialog(3);
											// An empty or missing tag title falls back to the
											// item's title; artist, album and year stay null when
											// absent, and the dialog then hides those sections.
											Audio282838.this.trackInfoTitle =
													title != null && title.length() > 0 ? title : item.title;
											Audio282838.this.trackInfoAlbum = album;
											Audio282838.this.trackInfoArtist = artist;
											Audio282838.this.trackInfoYear = year;
											Audio282838.this.trackInfoShoutcast = "";
											Audio282838.this.trackInfoDescription = item.description;
											Audio282838.this.trackInfoScrollY = 0;
											Audio282838.this.showingTrackInfo = true;
											Audio282838.this.showDialog(2);
										}
									});
								}
							}
						};
						// Bundled assets are opened through the AssetManager; other items have
						// their tags read from the uri by RemoteInfoTask.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tagListener);
							this.trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : "Audio282838/playlist_768762_703316_282838";
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
								// null or empty folder uses the uri alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException iOException) {
								// A missing asset clears the fetch state and swaps the progress
								// dialog for an error toast on the UI thread.
								iOException.printStackTrace();
								this.trackInfoTask = null;
								this.gettingTrackInfoItem = null;
								if (this.uiHandler != null) {
									this.uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											Audio282838.this.removeDialog(3);
											Toast.makeText(Audio282838.this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask fetchTask = new RemoteInfoTask(tagListener);
							this.trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						}
					}
				} else if (this.uiHandler != null) {
					// With no item to describe, for example after recreation lost it, the progress
					// dialog is removed and an error toast shown.
					this.uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							Audio282838.this.removeDialog(3);
							Toast.makeText(Audio282838.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			// Each section's heading, divider line and text are shown or hidden together,
			// depending on whether the matching field has text.
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView nameTextView =
							(TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (nameTextView != null) {
						// A missing or empty title shows the track_has_no_title string instead.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							nameTextView.setText(this.trackInfoTitle);
						} else {
							nameTextView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
							(TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =
							(TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =
							(TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
							(TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading =
							this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							(TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied after layout via post, since
								// scrolling before the text is measured would be clamped. This
								// happens only when there is a description.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio282838.this.trackInfoScrollY);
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Checks the radio items in the shuffle and repeat submenus that match the stored modes before
	 * the menu shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
				MenuItem radioMenuItem = submenu.findItem(
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (radioMenuItem != null) {
					radioMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				// Starts at OFF so a mode without its own case still checks a valid item.
				int menuItemId = R.id.repeat_mode_off;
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
				}
				MenuItem radioMenuItem = submenu.findItem(menuItemId);
				if (radioMenuItem != null) {
					radioMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Request codes 1 to 3 are the sound types sent by requestStoragePermission; a grant sets
		// the pending row with the matching RingtoneManager type.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after any result, granted or not, so a stale request cannot
		// run later.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists this refreshes ads and resumes the manager's work. After EXPANDED
	 * it expands again; after SAVED it reloads with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio282838_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistService(86400000L);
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
		// Marks that a configuration-change retain is in progress; onPause resets it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info, title and playlist-manager state that onCreate restores. The keys,
	 * including LastBad7Html, must match those read there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// the field's last value is not saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	 * Binds to the playback service once, registers the three receivers and refreshes the seek
	 * bar. The receivers are created only when null, and onStop unregisters them and sets them
	 * back to null, so they are not registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is read from podcast preferences on each start.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent both names the service and carries PLAYER_TYPE 0; the connection
		// callback finishes setup once the service answers.
		if (!this.serviceBound && !this.serviceStartRequested) {
			this.serviceStartRequested = true;
			Intent startIntent =
					new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null,
							this, AudioService.class);
			startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282838.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Runs before the bind completes, so with no service yet the bar starts disabled and
		// onServiceConnected refreshes it.
		this.updateSeekBar();
	}

	/**
	 * Saves an expandable playlist when the manager is idle, cancels the cache task, unbinds,
	 * unregisters the receivers and clears cached views and the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is still saving or expanding.
		if (this.playlistExpandable && !Audio282838_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// After unbinding both flags are cleared so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find them again; a title broadcast after
		// restart repopulates the title view.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * Uses the toolbar swatch colors: -1 for the background means none, which leaves the controls
	 * background as it is. The text color goes to applyToolbarColors, where -1 means derive from
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the audio_main layout that the AndromoActivity base inflates.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
}
