/*
 * Presents a playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring the service's broadcasts in the seek bar, time labels, title and play/pause buttons.
 * The playlist is built straight from resource arrays, or, when expandable, requested from
 * Audio282826_PlaylistManager through load, expand and save intents whose results come back as
 * broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences
 * and pushed to both the local playlist and the service's. The per-track context menu leads to an
 * asynchronous track-info fetch shown in managed dialogs, to setting a track as a system sound
 * after write-settings and storage permission steps, to sharing, and to cache actions. onStart
 * binds the service and registers the receivers; onStop unbinds, unregisters and saves, so each
 * start is paired with a stop.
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
import java.util.HashMap;
import java.util.Set;

public class Audio282826 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// ID values for context menus
	private static final int MNU_RINGTONE = 1;
	/**
	 * Context menu group IDs. onContextItemSelected switches on the group ID, while the item ID of
	 * each entry carries the track index it was created for.
	 */
	private static final int MNU_NOTIFICATION = 2;
	private static final int MNU_ALARM = 3;
	private static final int MNU_SHARE_SONG = 4;
	private static final int MNU_TRACK_INFO = 6;
	private static final int MNU_CACHE_DOWNLOAD = 11;
	private static final int MNU_CACHE_ASSIGN = 12;
	private static final int MNU_CACHE_CANCEL = 13;
	private static final int MNU_PLAY = 14;
	private static final int MNU_OPEN = 15;
	private static final int MNU_PAUSE = 16;
	private static final int MNU_STOP = 17;
	private static final int MNU_CLEAR = 18;
	private static final int MNU_CACHE_DELETE = 19;

	// ID values for permission request
	private static final int REQUEST_ID_RINGTONE = 1;
	/**
	 * Permission request codes. One of these is kept in pendingRequestCode across the
	 * write-settings screen and the runtime permission prompt, then mapped to a RingtoneManager
	 * sound type.
	 */
	private static final int REQUEST_ID_NOTIFICATION = 2;
	private static final int REQUEST_ID_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_ID_WRITE_SETTINGS = 50;

	// ID values for Dialogs
	private static final int DLG_TRACK_INFO = 2;
	/**
	 * IDs for the managed dialogs created in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DLG_GETTING_INFO = 3;

	// Bundle tags for saving state
	private static final String BKEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Despite its name, this key stores the pending AudioItem as a Parcelable, not the task;
	 * onCreate uses its presence to know a fetch was pending.
	 */
	private static final String BKEY_TRACK_INFO_TASK = "GettingTrackInfo";
	private static final String BKEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BKEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BKEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BKEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BKEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BKEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BKEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BKEY_STATUS_TEXT = "StatusText";
	/**
	 * Bundle key for lastBadHtml, so isNotLastBad keeps rejecting the same value after the
	 * activity is recreated.
	 */
	private static final String BKEY_BAD_HTML = "LastBad7Html";
	private static final String BKEY_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
	private static final String BKEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BKEY_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static boolean firstLaunch = true;
	/**
	 * Static, so all instances of this activity share it; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Values written into the track info dialog by onPrepareDialog. They are saved in
	 * onSaveInstanceState and restored in onCreate, so a dialog showing at rotation can be
	 * refilled afterwards.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null while the progress dialog is pending;
	 * onPrepareDialog reads it to start the fetch, and every completion or cancel path sets it
	 * back to null.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set by the metadata fetch's error callback and read by isNotLastBad; volatile so a write
	 * from another thread is visible to that read.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Local playlist. It can be replaced by the service's own instance in onServiceConnected when
	 * both are the same list, or by the manager's list when a load or expand finishes.
	 */
	private Playlist playlist;
	/**
	 * Set when the player connection comes up and cleared in onDestroy; every use checks it for
	 * null first.
	 */
	private AudioService audioService;
	private PlayerType playerMode = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text handed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	/**
	 * Pending sound request: the request code and, in pendingRequestType, the track index. -1 in
	 * both means nothing is pending; they are reset after the permission result or when a confirm
	 * dialog is declined or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	private CacheSession pendingDownload;
	private Toast toast = null;

	/**
	 * -1 marks the value as not yet read; onCreate fills it once and the share actions pass it to
	 * ColorUtils.getAppName.
	 */
	int defaultColor = -1;

	private int toolbarColor;
	/**
	 * Tint colours used until applyColors derives them from the theme or the toolbar swatch;
	 * accentColor is for the shuffle and repeat indicators when their mode is off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBindRequested stops onStart from calling bindService again while a bind is already
	 * under way; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * When true, the first service connection or adapter refresh starts track 0 and then clears
	 * the flag; onCreate sets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which actions
	 * onContextItemSelected performs; shareActionEnabled governs the toolbar share item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * non-null value means registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheUpdateTask;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connection, takes the service from the binder's reference, refreshes the controls and
		// reconciles playlists: an empty service list receives ours, while a matching one replaces
		// ours so both sides share one instance and one current index.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused gets the blinking time label at once, since no
			// Paused broadcast will arrive for a state it was already in.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Service has nothing to play, so it gets this activity's playlist without
				// auto-play.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Deferred auto-play from before the service was bound; cleared so it runs once.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are drawn from the saved preferences, now that a service exists to fall
			// back on.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connection, stores the cache service and queues loading of its state file; on
		// disconnect, clears the pending download along with the bound flag.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueLoad("Audio282826_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingDownload = null;
		}
	};

	/**
	 * Reconciles cache entries with the playlist and with playback off the UI thread, returning a
	 * Boolean that says whether any entry changed so onPostExecute can redraw the list. The
	 * activity field must be set before execute, since doInBackground dereferences it first.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio282826 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				AudioCacheService theCacheService = activity.audioCacheService;
				// When storage is reported unavailable this is false, and every downloaded entry
				// is then marked not downloaded below, whether or not its file exists.
				boolean autoRemove = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					Playlist serviceList = activity.audioService.getPlaylist();
					// Current-track comparisons only make sense when the service plays this same
					// list; otherwise the comparison runs against an empty item instead.
					boolean isServiceList = activity.playlist.isSameAs(serviceList);
					AudioItem currentItem = isServiceList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String theUri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (theCacheService.hasItem(theUri)) {
								CacheItem cacheItem = theCacheService.getItem(theUri);

								// Downloaded items whose file is no longer usable are marked as not downloaded
								if (cacheItem.downloaded && !(autoRemove && activity.hasCachedFile(theUri))) {
									theCacheService.setDownloaded(theUri, false);
									cacheChanged = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// With auto-download on, queued entries start downloading, except
								// live streams and items that report themselves not downloadable.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										theCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isServiceList || !isCurrentItem) {
										theCacheService.setStatus(theUri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state; when the service is stopped this step writes
							// nothing.
							if (isServiceList && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										theCacheService.setStatus(theUri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										theCacheService.setStatus(theUri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									theCacheService.setStatus(theUri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service there is no current track, so only the downloaded flags
					// are checked.
					int size = activity.playlist.size();

					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String theUri = item.uri;

							if (theCacheService.hasItem(theUri)) {
								CacheItem cacheItem = theCacheService.getItem(theUri);

								if (cacheItem.downloaded && !(autoRemove && activity.hasCachedFile(theUri))) {
									theCacheService.setDownloaded(theUri, false);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object response) {
			Boolean result = (Boolean) response;

			// A cancelled task skips the redraw, and so does a run where no entry changed.
			if (!isCancelled()) {
				if (result.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Toggles the current-time label on each tick to show the paused state; started on Paused and
	 * stopped on Preparing, Playing, Stopped and in onDestroy.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flip for the next tick: a label just made visible is hidden next time, and the
				// reverse.
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; fetch callbacks use it to
	 * remove and show dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set when showRefresh runs before the refresh menu item exists; onCreateOptionsMenu then
	 * starts the spinner and showRefresh clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	/**
	 * Rotation at creation, read from the default display; -1 if there was no display.
	 */
	private int displayRotation = -1;

	//
	// Runnable
	//
	private Runnable progressUpdater = new Runnable() {
		// Copies the service position to the seek bar and label, then reposts itself after 1000 ms
		// while the service keeps playing, so updates stop by themselves on pause or stop until
		// updateSeekBar schedules them again. A position of -1 shows 0:00.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//
	// BroadcastReceivers
	//
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is playing this activity's playlist, so
		 * another list's state never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isMusicApp = isPlayingCurrentPlaylist();

			// AudioService broadcasts are only processed if the service is currently playing Audio282826 content
			if (isMusicApp) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the state extra is missing or names no PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state) {
						// A new track is being prepared: show its title, show the pause button,
						// stop blinking and reset progress to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						// Paused: show the play button and start blinking the current time.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkRunner != null) {
								blinkRunner.start();
							}

							break;

						// onStop nulls seekBar, so it is looked up again here. The title is
						// blanked unless the status already reads no_track; an error message shown
						// earlier is cleared this way too.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}

							break;
						
						default:
							break;
					}

					// Every state change redraws all rows, since what a row shows can depend on
					// the playback state.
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
					String string = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track string. With a stopped service and a status
					// other than no_track, the title is blanked instead; for example, a stop after
					// playing "Song A" shows an empty title rather than "Song A".
					if (string == null || string.length() == 0) {
						string = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									string = "";
								}
							}
						}
					}

					setTrackTitle(string);
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
					// Audio track has changed
					// (This is normally handled through the state change of
					// PlaybackState.Preparing, so nothing needs to be done
					// here.)
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves the title as
					// it was.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// SetRingtoneService has finished its task
			} else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
				// An error has occurred
			}
		}
	}

	/**
	 * Reacts to the playlist manager's replies. Load and expand install the manager's current
	 * playlist with the saved modes and hand it to the service; a failed load starts an expand;
	 * expand results and expand errors end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// 'Load' response: playlist has loaded
				boolean isServiceList = false;

				// Decided before the playlist is replaced, against the old list: true when the
				// service has no list or plays the same one, so the new list is then given to it.
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					if (serviceList == null || serviceList.isSameAs(playlist)) {
						isServiceList = true;
					}
				}

				// The saved user modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentList = Audio282826_PlaylistManager.getCurrentPlaylist();

				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list, with current modes applied, back through the
					// manager.
					savePlaylist();

					if (isServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restarts blinking if the service was already paused on this list, since no
					// Paused broadcast will come for it.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.start();
							}
						}
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// 'Load' response: playlist not found, so trigger an expand
				expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// 'Expand' response: playlist has expanded
				boolean isServiceList = false;
				
				// Same steps as the load reply, except nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding.
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					if (serviceList == null || serviceList.isSameAs(playlist)) {
						isServiceList = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentList = Audio282826_PlaylistManager.getCurrentPlaylist();

				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager has no current playlist, so the spinner never
				// outlives the expand.
				hideRefresh();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// 'Save' response: playlist saved, nothing to do
			} else if ("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Something went wrong
				String statusString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");

				// Only ERROR_EXPANDING needs handling, to stop the spinner; other statuses are
				// ignored. valueOf throws if the status names no PlaylistStatus.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}

	//
	// Dialog methods
	//
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant; the
		// cancel listener covers back-press or tapping outside, so the caller can reset its state
		// on every way out.
		android.support.v7.app.AlertDialog.Builder builder;

		builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * DLG_TRACK_INFO inflates the layout into trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState read; both close paths clear showingTrackInfo. DLG_GETTING_INFO is an
	 * indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DLG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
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

			case DLG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog drops the cached dialog instance, so the next
							// showDialog builds a fresh one and onPrepareDialog runs again.
							removeDialog(DLG_GETTING_INFO);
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
	 * Runs before each showing. For DLG_TRACK_INFO it copies the trackInfo fields into the view;
	 * for DLG_GETTING_INFO it is where the fetch actually starts, so showDialog(DLG_GETTING_INFO)
	 * with trackInfoItem set is the trigger.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		if (id == DLG_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set and the view exists; otherwise
			// the dialog shows whatever it held before.
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					// A missing or empty title shows the track_has_no_title string rather than a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeaderView = trackInfoView
						.findViewById(R.id.artist_heading);

				View artistLineView = trackInfoView
						.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				// Each optional field shows or hides its heading, divider line and text together,
				// so an empty artist leaves no empty row. Album, year, stream info and description
				// below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeaderView = trackInfoView
						.findViewById(R.id.album_heading);

				View albumLineView = trackInfoView
						.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView
						.findViewById(R.id.year_heading);

				View yearLineView = trackInfoView
						.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);

				View shoutcastLineView = trackInfoView
						.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView
						.findViewById(R.id.description_heading);

				View descriptionLineView = trackInfoView
						.findViewById(R.id.description_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						// The restore of the saved scroll offset is queued rather than done at
						// once, so the new text is in place before scrolling.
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DLG_GETTING_INFO) {
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// through the handler.
			if (trackInfoItem != null) {
				// Live streams fetch stream metadata, unless isNotLastBad rejects this URI, in
				// which case the dialog opens at once with empty stream info. Error codes -3 and
				// -1 store the error text in lastBadHtml for that comparison.
				if (trackInfoItem.type.isLiveStream()) {
					if (isNotLastBad(trackInfoItem.uri)) {
						final AudioItem theItem = trackInfoItem;

						MetadataFetchTask.LoadCallback response = new MetadataFetchTask.LoadCallback() {
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(theItem, info);
							}

							public void onError(String text, int code) {
								if (code == -3 || code == -1) {
									lastBadHtml = text;
								}
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(response);
						// Kept so the progress dialog's cancel listener and onDestroy can stop the
						// fetch.
						trackInfoItem = theItem;
						trackInfoTask = task;
						task.execute(new String[] { theItem.uri });
					} else {
						showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
					}
				} else {
					final AudioItem theItem = trackInfoItem;

					// Shared by the asset and remote fetches. Missing metadata leaves title,
					// artist, album and year as empty strings, and the description always comes
					// from the playlist item.
					final TrackInfoCallback assetResponse = new TrackInfoCallback() {
						public void onTrackInfo(TrackInfo metadata) {
							String title = "";
							String artist = "";
							String album = "";
							String trackYear = "";

							if (metadata != null) {
								title = metadata.title;
							}

							if (metadata != null) {
								artist = metadata.artist;
							}

							if (metadata != null) {
								album = metadata.album;
							}

							if (metadata != null) {
								trackYear = metadata.year;
							}

							// Cleared before the dialog opens so onSaveInstanceState no longer
							// saves a pending fetch.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DLG_GETTING_INFO);
									}
								});
							}

							trackInfoTitle = title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = trackYear;
							trackInfoDescription = theItem.description;
							trackInfoScrollY = 0;
							trackInfoShoutcast = "";
							showingTrackInfo = true;
							showDialog(DLG_TRACK_INFO);
						}
					};

					// Assets are opened relative to the playlist folder, with the fixed key used
					// when no playlist exists. For example, folder "F" and asset "a.mp3" open
					// "F/a.mp3"; an empty folder opens the asset path unchanged.
					if (theItem.isAsset()) {
						String assetPath = theItem.uri;
						String playlistFolder = playlist != null ? playlist.folder : "Audio282826/playlist_768762_703316_282826";
						AssetInfoTask assetTask = new AssetInfoTask(assetResponse);
						trackInfoTask = assetTask;

						try {
							String theUri = assetPath;

							if (playlistFolder != null && !"".equals(playlistFolder)) {
								theUri = playlistFolder + '/' + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(theUri);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset can't be opened, the dialog still appears, showing only
							// the item's own title and description.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DLG_GETTING_INFO);
										trackInfoTitle = theItem.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = theItem.description;
										trackInfoScrollY = 0;
										trackInfoShoutcast = "";
										showingTrackInfo = true;
										showDialog(DLG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Anything that is not an asset is fetched by URI through RemoteInfoTask,
						// with the same callback.
						RemoteInfoTask remoteTask = new RemoteInfoTask(assetResponse);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { theItem.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DLG_GETTING_INFO);
					}
				});
			}
		}
	}

	//
	// AndromoActivity methods
	//
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282826_activity_title);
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

	/**
	 * After the system write-settings screen returns, a granted permission continues with the
	 * storage permission step for the remembered request; a denial drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ID_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list, restores saved state and
	 * picks a playlist source. If the manager is idle, an expandable playlist is requested by load
	 * and any other is built from resources at once; if it is busy, its replies arrive through the
	 * receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio282826_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read only while the -1 marker is still there.
		if (defaultColor == -1) {
			defaultColor = ColorUtils.getAppNameResId(this);
		}

		boolean startAction = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BKEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BKEY_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(BKEY_TRACK_INFO_TASK);
			// True when a fetch was pending or the info dialog was showing at save time; it then
			// sets the load's maximum age to 0.
			startAction = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(BKEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(BKEY_TRACK_INFO_ALBUM);

			trackInfoArtist = savedInstanceState
					.getString(BKEY_TRACK_INFO_ARTIST);

			trackInfoYear = savedInstanceState.getString(BKEY_TRACK_INFO_YEAR);

			trackInfoShoutcast = savedInstanceState
					.getString(BKEY_TRACK_INFO_SHOUTCAST);

			trackInfoDescription = savedInstanceState
					.getString(BKEY_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(BKEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BKEY_STATUS_TEXT);

			// Puts the restored status text back in the title before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean(BKEY_START_PROGRESS_ACTION);

			needRefreshAction = savedInstanceState
					.getBoolean(BKEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState
					.getBoolean(BKEY_IS_EXPANDABLE);
		}

		autoPlayPending = false;
		// While the manager is still loading or expanding from an earlier instance, no new request
		// is sent; its reply reaches the receiver registered in onStart.
		boolean manager = Audio282826_PlaylistManager.isLoadingOrExpanding(this);

		// Getting the playlist either from resources or from the manager
		if (!manager) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio282826_track_types,
					R.array.Audio282826_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 h (24 × 60 × 60 × 1000); a restored dialog or pending fetch
				// passes 0 instead.
				long maxAge = !showingTrackInfo && !startAction ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays and
				// shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio282826/playlist_768762_703316_282826";

				expander = expander.fromResources(this,
						R.array.Audio282826_track_files,
						R.array.Audio282826_track_titles,
						R.array.Audio282826_track_descriptions,
						R.array.Audio282826_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// A fresh start recomputes expandability; after a restore, the values read from the
			// bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio282826_track_types,
						R.array.Audio282826_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio282826_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();

		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 means no toolbar swatch yet, so colours come from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Keeps the share item as an always-shown action or removes it, and keeps the refresh item
	 * only when a refresh action is wanted, starting its spinner if showRefresh was called before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefresh();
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
		blinkRunner.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share builds text from the service's now-playing text plus the track URI when shareable,
	 * falls back to the local current item, and finally to the app name. For example, "Song" with
	 * shareable URI "u" becomes the listening_to text for "Song" followed by " u".
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		String intentAction;
		String share;
		Intent receiver;

		switch (item.getItemId()) {
			case R.id.share:
				share = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = audioService.getCurrentItem();

					if (currentTrack != null) {
						if (currentTrack.hasShareableUri()) {
							if (share.length() > 0) {
								share += " ";
							}

							share += currentTrack.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					share = getNowPlayingText(playlist.getCurrentItem());
				}

				if (share.length() == 0) {
					share = getString(R.string.listening_to,
							ColorUtils.getAppName(this, defaultColor));
				}

				receiver = new Intent(Intent.ACTION_SEND);
				receiver.setType("text/plain");
				receiver.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(receiver);
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so the list returns to it once the expanded
				// playlist is installed.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					intentAction = audioService.getStopAction();
					receiver = new Intent(intentAction, null, this, audioService.getClass());
					startService(receiver);
				}

				result = true;
				break;

			// The shuffle items leave result false, so the base class also receives them; the
			// repeat items report handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; an unexpected repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();

			if (subMenu != null) {
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem menuItem = subMenu.findItem(menuId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		shuffleModeItem = menu.findItem(R.id.repeat_mode);

		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;

				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						menuId = R.id.repeat_mode_off;
						break;
				}

				MenuItem menuItem = subMenu.findItem(menuId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant applies the sound to the track index held in pendingRequestType; a denial does
	 * nothing. The pending request is cleared after every result, including ones passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ID_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					}
				}

				break;

			case REQUEST_ID_NOTIFICATION:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}

				break;

			case REQUEST_ID_ALARM:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
					}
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
	 * When returning to an expandable playlist, ads are refreshed and the list is requested again
	 * by the manager's status: EXPANDED expands again, SAVED reloads with a 24 h maximum age, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio282826_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Marks that a configuration change is retaining the instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, the track info fields and the refresh flags. The scroll offset
	 * is read from the live dialog only while it is showing; otherwise the key is absent and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(BKEY_TRACK_INFO_TASK, trackInfoItem);
		}

		outState.putString(BKEY_BAD_HTML, lastBadHtml);
		outState.putBoolean(BKEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(BKEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(BKEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BKEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BKEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BKEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BKEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BKEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BKEY_START_PROGRESS_ACTION, startProgressWhenReady);
		outState.putBoolean(BKEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BKEY_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BKEY_STATUS_TEXT, statusText);
	}

	/**
	 * Reads the default play mode, binds the player service once, registers the three receivers
	 * and refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;

				Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this,
						AudioService.class);

				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The null checks make registration idempotent, since onStop nulls each receiver after
		// unregistering it.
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
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters, and drops cached views so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio282826_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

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

		// With trackTitleView null, the next updateSeekBar sets the title from the service again.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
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

	/**
	 * A color of -1 leaves the controls background unchanged; the swatch is passed on to
	 * applyColors, where -1 means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatch) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(swatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Play hands this playlist to the service and starts it at the local current index. Prev and
	 * next go to the service when it plays this list; otherwise they move the local index and
	 * redraw. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			String intentAction;
			RecyclerView.Adapter adapter;

			if (id == R.id.play) {
				// Play button
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intentAction = audioService.getPlayAction();
					intent = new Intent(intentAction, null,
							this, audioService.getClass());

					// A missing playlist starts at index 0.
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause button
				if (audioService != null) {
					intentAction = audioService.getPauseAction();
					intent = new Intent(intentAction, null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Stop button
				if (audioService != null) {
					intentAction = audioService.getStopAction();
					intent = new Intent(intentAction, null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					intentAction = audioService.getPreviousAction();
					intent = new Intent(intentAction, null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intentAction = audioService.getNextAction();
					intent = new Intent(intentAction, null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Each entry's item ID is the track index and its group ID is the action. The ringtone entry
	 * needs telephony hardware; a track that can't be read still gets the sound and share entries
	 * under a generic header.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MNU_TRACK_INFO, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (isPhoneAvailable()) {
					menu.add(MNU_RINGTONE, trackIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(MNU_NOTIFICATION, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MNU_ALARM, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MNU_SHARE_SONG, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item ID -1 or an unknown group goes to the base class; everything else returns true. Sound
	 * actions go through write-settings first and then the storage permission, both of which can
	 * finish asynchronously.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		boolean result;
		Intent intent;
		String message;

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case MNU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_ID_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(REQUEST_ID_RINGTONE, trackIndex);
					}
				}
				break;
			case MNU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_ID_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettings(REQUEST_ID_NOTIFICATION, trackIndex);
					}
				}
				break;
			case MNU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_ID_ALARM, trackIndex);
					} else {
						requestWriteSettings(REQUEST_ID_ALARM, trackIndex);
					}
				}
				break;
			// Shares the selected row rather than the playing track, with the app name as fallback
			// text.
			case MNU_SHARE_SONG:
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							message = getNowPlayingText(currentItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ColorUtils.getAppName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download and assign differ only in the auto-play argument. A bound cache service is
			// called directly; otherwise the same request goes to it as a started-service intent.
			case MNU_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isDownloadable()) {
						if (!currentItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.uri, false, true);
							} else {
								intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case MNU_CACHE_ASSIGN:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isDownloadable()) {
						if (!currentItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.uri, false, false);
							} else {
								intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case MNU_CACHE_DELETE:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(currentItem.uri);
						} else {
							intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Cancel has no intent fallback, so it needs the cache service bound.
			case MNU_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			// Only stores the item; showing the progress dialog makes onPrepareDialog start the
			// fetch.
			case MNU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						item2.type.isLiveStream();
						trackInfoItem = item2;
						showDialog(DLG_GETTING_INFO);
					}
				}
				break;
			case MNU_PLAY:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MNU_OPEN:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is the current track of the list the service
			// is playing.
			case MNU_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								message = audioService.getPauseAction();
								intent = new Intent(message, null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			case MNU_STOP:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								message = audioService.getStopAction();
								intent = new Intent(message, null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			// Resets the stored playback position to 0. If the row is the service's current track,
			// the player also seeks to 0; the rows are redrawn only when something was reset.
			case MNU_CLEAR:
				if (audioService != null) {
					if (playlist != null) {
						boolean cleared;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							cleared = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							cleared = true;
						} else {
							cleared = false;
						}
						if (cleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Negative indexes are ignored; any other row starts playing.
	 */
	@Override
	public final void onTrackSelected(int track) {
		if (track >= 0) {
			playTrack(track);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//
	// Custom methods
	//
	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets the mode on the local and service playlists, shuffling them on SHUFFLE, updates the
	 * indicator, saves the mode name under PLAYLIST_MODE, and shows the message if it is
	 * non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			boolean shuffle = true;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is shuffled too, unless hasSameOrder() reports it equal to the
					// local list that was just shuffled.
					shuffle = !currentPlaylist.hasSameOrder(playlist);
				}

				if (shuffle) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());

				// commit writes synchronously, so the next getShuffleMode reads the new value.
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with primaryColor; SEQUENTIAL and any other mode
	 * reset the icon and tint it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));

					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * The saved PLAYLIST_MODE value wins, with SEQUENTIAL as default; the playlist and service
	 * fallbacks are reached only if no preferences object is returned. valueOf throws if the
	 * stored name names no mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				Context.MODE_PRIVATE);

		if (settings != null) {
			String shuffleModeString = settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
	 * Same lookup as getShuffleMode, using the REPEAT_MODE key with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				Context.MODE_PRIVATE);

		if (settings != null) {
			String repeatModeString = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
	 * Pushes the mode to the service, then the local list, indicator and preferences, and shows
	 * the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());

				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted primaryColor, while
	 * OFF and anything else are tinted accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);

					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));

					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					indicator.setColorFilter(ThemeUtils.getAttributeColor(
							this, R.attr.colorPrimary));

					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);

					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));

					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Marks the track current locally, then plays it only if the adapter yields an item at that
	 * index and a service exists. The same intent is used to bind when not yet bound, so the
	 * connection callback can refresh the controls.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;

		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", track);
			startService(intent);
			// Cleared so the next updateSeekBar takes the new title from the service.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void loadPlaylist(long maxAgeInMilliseconds) {
		// This triggers a broadcast response. If the playlist is found,
		// it is loaded; if not, a 'not loaded' response triggers an expand.
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.action.LOAD", null,
				this, Audio282826_PlaylistManager.class);

		// The same file name is used by savePlaylist and expandPlaylist, so load reads what they
		// wrote.
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282826_playlist.json");

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);

		startService(intent);
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners; afterwards it
	 * only swaps the playlist. It then scrolls to the saved row and runs any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio282826);

				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				// Row saved by saveListIndex in this activity's private preferences; 0 if none.
				int listIndex = settings.getInt(SAVED_LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (autoPlayPending) {
				if (playlist != null && audioService != null) {
					boolean isList = playlist.isSameAs(audioService.getPlaylist());

					// Auto-play starts track 0 when the service is stopped, or paused on some
					// other list; a service paused on this list is left alone. The flag is cleared
					// only once both a playlist and a service exist.
					if (audioService.isStopped() || (audioService.isPaused() && !isList)) {
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built from the key and modes alone, without fromResources,
	 * then passes the resource array IDs so the manager fills and saves it. The reply is
	 * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio282826_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio282826/playlist_768762_703316_282826";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio282826_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282826_track_files);

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282826_track_titles);

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282826_track_descriptions);

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282826_track_types);

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282826_playlist.json");

		// Do the expand operation then save the file
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

	//
	// Playlist methods
	//
	private void saveListIndex() {
		// Stores the first fully visible row, with -1 (no row fully visible) stored as 0, along
		// with the playlist's playback state and current index.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX, listIndex);

					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE,
								playlist.playbackState.name());

						editor.putInt(SAVED_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when a service and playlist exist and the service's list is the same list, whether or
	 * not audio is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;

		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isPlaying = playlist.isSameAs(servicePlaylist);
			}
		}

		return isPlaying;
	}

	// Hands the given playlist to the audio service, keeping the current track of a matching service playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service list doesn't match the local one, it is updated only if it is
				// the same list as the new one; otherwise the method returns without handing
				// anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// If the service list's index is -1 or no longer points at the service's
					// current item, the track is found in the new list by item first and then by
					// URI.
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

				// The new list takes the service's playback state, so rows show the real state
				// right away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// A service without a list gets the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The manager saves whatever list was set as current, so the static hand-off must come before
	 * the intent; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		// Ask the playlist manager to save the playlist to internal storage
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282826.PlaylistManager.action.SAVE", null,
				this, Audio282826_PlaylistManager.class);

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282826_playlist.json");

		Audio282826_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks up the seek bar on each call and enables it only while the service plays this list.
	 * With a track loaded it sets max to the duration, shows position and total (0:00 for -1) and
	 * starts progressUpdater if playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position;

					position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();

					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the progress updates made by this code are ignored
						// here, so they never seek the player.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Play and pause are shown one at a time: pause when the service is playing this list, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before the menu exists, only the flag is set, and onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void showRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag so a later menu creation doesn't start the spinner again.
	 */
	void hideRefresh() {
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
	 * Views are looked up on first use and cached; a missing view makes the call a no-op.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The status text is recorded even when the title view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	//
	// Cache methods
	//
	private boolean hasCachedFile(String uri) {
		// False without a bound cache service or with an empty URI; otherwise it checks whether
		// the service's file for that URI exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Records the request, then asks for the storage permission, with a rationale dialog when the
	 * system suggests one; the grant arrives in onRequestPermissionsResult. If already granted,
	 * the sound is applied at once, e.g. REQUEST_ID_ALARM with track 4 sets track 4 as the alarm
	 * sound.
	 */
	private void checkStoragePermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int answer) {
						switch (answer) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the stored request code
								// rather than the parameter.
								ActivityCompat.requestPermissions(Audio282826.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case Audio282826.REQUEST_ID_RINGTONE:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case Audio282826.REQUEST_ID_NOTIFICATION:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case Audio282826.REQUEST_ID_ALARM:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * which is a track index. External storage must be mounted, the item must exist and not be a
	 * live stream, and a ringtone needs telephony; the work then goes to SetRingtoneService with
	 * the item, folder and sound type.
	 */
	private void setAsSound(final int which, final int soundType) {
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (storageAvailable) {
			if (this.playlist != null) {
				AudioItem item = null;

				if (this.playlist.isValidIndex(which)) {
					item = this.playlist.getItem(which);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean isAvailable = isPhoneAvailable();

						if (!isAvailable && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are named; any other value throws.
	 */
	private String getTypeName(int type) {
		String name;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Before Android 6.0 (API 23) no write-settings permission is needed, so this reports true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}

	/**
	 * Opens the system write-settings screen for this package; the result returns to
	 * onActivityResult with code 50, which resumes the request stored here.
	 */
	private void requestWriteSettings(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int answer) {
				switch (answer) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						startActivityForResult(intent, REQUEST_ID_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * False only when the telephony service reports PHONE_TYPE_NONE; a device without that service
	 * counts as able to ring.
	 */
	private boolean isPhoneAvailable() {
		boolean result = true;
		TelephonyManager manager;
		manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	//
	// Track info methods
	//
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the pending fetch, then on the handler replaces the progress dialog with the info
		// dialog. Stream info adds the song title after a blank line and status, listener and
		// bitrate lines; for example, "Radio X" with song "Tune" shows "Radio X", a blank line,
		// then "Tune". Null or empty info shows the item title alone.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_INFO);
					String title;
					String artist;
					String album;
					String itemTitle;
					String separator;

					if (info != null && info != ShoutcastInfo.empty()) {
						separator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator
									+ separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						itemTitle = info.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						trackInfoShoutcast = itemTitle
								+ separator
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ separator
								+ getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ separator
								+ getString(
										R.string.metadata_max_listeners,
										info.maxListeners)
								+ separator
								+ getString(
										R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					artist = "";
					trackInfoArtist = artist;
					album = "";
					trackInfoAlbum = album;
					title = "";
					trackInfoYear = title;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * False for null input or a value equal to the last recorded bad text; true otherwise, which
	 * lets a stream fetch proceed.
	 */
	private boolean isNotLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	//
	// Resources methods
	//
	private String getNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)", dropping missing parts and the brackets when none
		// exist, then appends the URI if shareable. "T" with artist "A" and year "Y" gives "T (A,
		// Y)". Without a title the URI alone is used; the result is wrapped in listening_to.
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				nowPlayingText = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";

					if (hasArtist) {
						nowPlayingText += artist;

						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * -1 takes primaryColor from the toolbar theme's primary text colour when the theme attribute
	 * is set, keeping the old value otherwise; any other value is used directly. The accent is
	 * derived as a secondary text colour, then both tint the controls.
	 */
	private void applyColors(int _toolbarColor) {
		if (_toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = _toolbarColor;
		}

		accentColor = primaryColor;
		int accentTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (accentTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, accentTheme), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);

		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);

		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImageView != null) {
			repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Reuses a single Toast and replaces its text, instead of creating one for every message.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Keys in this activity's private preferences, written by saveListIndex and read by
	 * refreshAdapter.
	 */
	private static final String SAVED_CURRENT_TRACK = "currentTrack";
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_PLAYER_STATE = "playerState";
	/**
	 * Set when the track info dialog is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
}
