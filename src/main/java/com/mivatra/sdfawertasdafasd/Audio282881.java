/*
 * Activity that lists one audio playlist in a RecyclerView and drives a bound AudioService through
 * start intents, updating its play, pause, seek and title controls from the service's broadcasts.
 * The playlist comes either straight from string-array resources or from
 * Audio282881_PlaylistManager, which loads, expands and saves it and reports back through
 * PlaylistManagerReceiver. The playlist, audioService and cacheService fields are shared state
 * read by nearly every handler, and isPlayingPlaylist gates most service commands. onStart binds
 * the service and registers the receivers and onStop undoes both, so broadcasts are only handled
 * while the activity is started. Row context menus add ringtone, notification and alarm setting
 * behind a permission chain, sharing, cache actions and a track info dialog.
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
 * Besides handling the control buttons, the activity is the adapter's item-click and context-menu
 * listener. A row tap arrives in onTrackSelected and a long press in onCreateTrackContextMenu,
 * both with the row position.
 */
public class Audio282881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Static members
	private static boolean initialized = true;
	/**
	 * Static, so every instance shares one checker. isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	
	// Constants
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Named preferences file that holds repeat and shuffle mode. The list scroll position and
	 * player state go to getPreferences instead, which is a separate per-activity file.
	 */
	private static final String AUDIO_SHARED_PREFS = "com.mivatra.sdfawertasdafasd.AudioActivity";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * The shuffle mode is stored under this key, so renaming it would drop every user's saved
	 * shuffle choice.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Written by savePlaylistState. refreshAdapter reads this key back to scroll the list to the
	 * saved top row.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	
	// Saved state
	int appLabelResId = -1;
	/**
	 * Set from the metadata task's onError for codes -3 and -1. isNewBadHtml compares a stream uri
	 * with it, and an equal value makes onPrepareDialog show empty stream info instead of fetching
	 * again. Declared volatile so a write from another thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
	 * this is set.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation requested before the menu item existed. onCreateOptionsMenu
	 * replays it, and it survives recreation through the saved state.
	 */
	private boolean refreshInProgress;
	private boolean playlistExpandable;
	/**
	 * While true, the next service connection or refreshAdapter call with a bound service starts
	 * track 0 and clears the flag, so the start happens at most once.
	 */
	private boolean playlistRefreshPending;
	/**
	 * Mirrors whatever setTrackTitle last showed. It is saved and restored across recreation, and
	 * the Stopped handling compares it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * The item whose info is being fetched. It is set from the context menu, cleared when the
	 * result is shown or the fetch is cancelled, and saved as a Parcelable so a recreated activity
	 * can fetch again.
	 */
	AudioItem pendingTrackInfoItem;

	// Set while the activity instance is being retained
	private boolean retainingInstance;
	
	// Non-persistent members
	private Playlist playlist;
	private int controlsBackgroundColor;
	/**
	 * Replaced in onStart by PodcastPreferences.getDefaultPlayMode, so the STREAM default applies
	 * only before the first start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Feature switches. onCreateTrackContextMenu checks them to add entries, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested is set as
	 * bindService is called, so onStart does not bind twice while a connection is still pending.
	 * onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Blinks the elapsed-time label while playback is paused. The Paused state starts it, and
	 * Preparing, Playing and Stopped stop it and force the label back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Toggle the current time display
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so consecutive ticks alternate. It starts
				// false, so the first tick after start hides the label and the second shows it.
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the activity. Task
	 * callbacks use it to run dialog and UI work there.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Created lazily and reused by showToast, which replaces its text rather than building a new
	 * Toast for each mode change.
	 */
	private Toast toast = null;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it. The refresh animation helpers check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Tint colours for the controls. applyColors overwrites both from the theme or the toolbar
	 * swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSession cacheSession;
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int lastRotation = -1;
	/**
	 * -1 in both fields means no permission request is in flight. While a dialog or the settings
	 * screen is open, the code is 1, 2 or 3 (ringtone, notification, alarm) and the type holds the
	 * playlist position to set.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	
	// Track info
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The fetch that is running, if any. Cancelling the progress dialog or destroying the activity
	 * cancels it with interrupt.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and the player's state. It returns a Boolean telling onPostExecute whether to redraw the
	 * list. The activity field must be assigned before execute, because doInBackground
	 * dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask {
		// Members
		Audio282881 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			// Variables
			boolean stateUpdated;
			boolean checkCachePref;
			boolean preloadCache;
			
			// Without a playlist or a bound cache service nothing is touched and the result is
			// false.
			if(activity.playlist != null && activity.cacheService != null) {
				// Update autocache preferences
				checkCachePref = CacheSettings.isStorageAvailable();
				preloadCache = CacheSettings.isAutoDownloadEnabled();

				// Go through playlist
				stateUpdated = false;
				if(activity.audioService != null) {
					// Is the playlist playing?
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// Get current track
					AudioItem activeItem = null;
					if(playingPlaylist) {
						activeItem = activity.audioService.getCurrentItem();
					}
					else {
						// Use invalid track
						activeItem = AudioItem.empty();
					}
					
					int trackCount = activity.playlist.size();
					// isCancelled is checked on every iteration, so cancel(true) from onStop ends
					// the pass between tracks rather than after the whole list.
					for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						// Get item
						AudioItem item = activity.playlist.getItem(trackIndex);
						if(item != null) {
							// Get item state
							String filename = item.uri;
							boolean active = item.isSameTrack(activeItem);
							
							if(activity.cacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								
								// A downloaded flag survives only when cache storage is available
								// and the file still exists. For example, with storage unavailable
								// every downloaded record in the list is flipped to not
								// downloaded.
								if(cacheItem.downloaded) {
									if(checkCachePref && activity.isFileCached(filename)) {
										// The file is there and it's cached
									}
									else {
										// The file isn't treated as cached any more
										activity.cacheService.setDownloaded(filename, false);
										stateUpdated = true;
									}
								}
								
								// QUEUED items are downloaded when auto-download is on, but only
								// if downloadable and not live streams. A PLAYING or STREAMING
								// record that is not the service's current item of this playlist
								// is reset to STOPPED, which clears stale indicators left from
								// earlier sessions.
								switch(cacheItem.state) {
									case QUEUED:
										if(preloadCache) {
											if(item.isDownloadable() && !item.type.isLiveStream()) {
												// Preload the queued item
												activity.cacheService.download(item.uri, false, false);
											}
										}
										break;
									case PLAYING:
									case STREAMING:
										if(!playingPlaylist || !active) {
											// The item should not be playing
											activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
											stateUpdated = true;
										}
										break;
									default:
										// No change needed
										break;
								}
							}
							
							// Update state of active item
							if(playingPlaylist && active) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
									}
									stateUpdated = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									stateUpdated = true;
								}
							}
						}
					}
				}
				else {
					// With no player service there is no active track, so only the downloaded-file
					// check runs.
					int trackCount = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						// Get item
						AudioItem item = activity.playlist.getItem(trackIndex);
						if(item != null) {
							// Get item state
							String filename = item.uri;
							
							if(activity.cacheService.hasItem(filename)) {
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								
								if(cacheItem.downloaded) {
									if(checkCachePref && activity.isFileCached(filename)) {
										// The file is there and it's cached
									}
									else {
										// The file isn't treated as cached any more
										activity.cacheService.setDownloaded(filename, false);
										stateUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				stateUpdated = false;
			}
			
			return new Boolean(stateUpdated);
		}

		@Override
		protected final void onCancelled() {
			// Just die
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Variables
			Boolean stateUpdated = (Boolean)result;

			// onPostExecute runs on the main thread. A cancelled task leaves the list alone.
			if(!isCancelled()) {
				if(stateUpdated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Controls
	@Override
	public void onClick(View view) {
		// Each button sends a command intent through startService to the bound service's own
		// class. Nothing is sent while the service is unbound.
		if(view != null) {
			// Variables
			int viewID;

			viewID = view.getId();
			// Play hands this playlist to the service before the command, so the service plays
			// these tracks. The TRACK_INDEX extra is the playlist's current index, or 0 when there
			// is no playlist.
			if(viewID == R.id.play) {
				if(audioService != null) {
					Intent serviceIntent;
					
					// Set playlist mode
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Send command
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

					// Start processing
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewID == R.id.pause) {
				if(audioService != null) {
					Intent serviceIntent;
					
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(viewID == R.id.stop) {
				if(audioService != null) {
					Intent serviceIntent;
					
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(viewID == R.id.prev) {
				// When the service is playing this list, the service moves the track. Otherwise
				// only the local cursor moves and the list is redrawn, and nothing starts playing.
				if(isPlayingPlaylist()) {
					Intent serviceIntent;
					
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewID == R.id.next) {
				if(isPlayingPlaylist()) {
					Intent serviceIntent;
					
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewID == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, not the playlist's field, so it follows the
				// preference even when no playlist is loaded.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewID == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode;

				// Each tap advances one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and
				// toasts the new mode.
				repeatMode = getRepeatMode();
				switch(repeatMode) {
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

	// The following routine receives cache service broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Once the player service connects, this syncs the seek bar and blinker and reconciles the two
	 * playlists. It also replays a pending track-0 start and redraws both mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder audioBinder;

			// Get service reference
			audioBinder = (ServiceBinder)service;
			audioService = (AudioService)audioBinder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service list is replaced by ours without autoplay. A list with the same
				// items is adopted, so activity and service share one instance and its position.
				// Any other list is left alone, which keeps isPlayingPlaylist false and the
				// controls idle.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// Save playlist at service and reload current track
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSameAs(servicePlaylist)) {
					// Service has a playlist with the same items; use it
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					// Update
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if(playlistRefreshPending) {
					playTrackAt(0);
					playlistRefreshPending = false;
				}
			}
			updateShuffleButton(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Variables
			ServiceBinder audioCacheBinder;

			// Get service reference
			audioCacheBinder = (ServiceBinder)service;
			// Once connected, the cache service is told to queue loading its saved records from
			// this activity's own data file name.
			cacheService = (AudioCacheService)audioCacheBinder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueLoad("Audio282881_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	// The following routine receives AudioService broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is dropped unless the service is playing this list, so events about
		 * another playlist never change these controls.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			// Variables
			String action;

			action = intent.getAction();
			if(isPlayingPlaylist()) {
				if("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra;
					AudioService.PlaybackState newState;
					
					stateExtra = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					// valueOf throws on a name that is not a PlaybackState constant, and on a
					// missing extra, so the service must always send a valid state name.
					newState = AudioService.PlaybackState.valueOf(stateExtra);
					switch(newState) {
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayControls(true);
							if(blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayControls(true);
							if(blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayControls(false);
							if(blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							// onStop nulls seekBar, so Stopped looks it up again before resetting
							// it to 0.
							if(seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayControls(false);
							if(blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on Stopped unless it already shows the no_track
							// text, so a stopped player leaves no stale track name behind.
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					
					// The state has changed, so we also need to update the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
					// Update seekbar
					if(seekBar != null) {
						// The bar's progress and the time text use the same value, so the
						// service's positions must be in the same unit as getDuration, which
						// updateSeekBar uses as the bar's maximum.
						int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text falls back to no_track. While the service is stopped, a title
					// that already differs from no_track is blanked instead.
					String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					if(text == null || text.length() == 0) {
						// Use default text
						text = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do here
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					// Error text from the service replaces the title; a missing message leaves the
					// title as it is.
					String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if(text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// Variables
			String action;
			
			action = intent.getAction();
			if("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's results. LOADED and EXPANDED adopt the manager's
		 * current playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh animation
		 * when expanding failed.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			// Variables
			boolean restartPlayer;
			String action;

			action = intent.getAction();
			if("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Variables
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode playlistMode;

				// Restart player if it's playing the old playlist
				restartPlayer = false;
				// Computed before the playlist field is replaced, because the comparison needs the
				// old list. A service with no list counts as playing the old one.
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					// Playlist is the same
					restartPlayer = true;
				}
				
				// Get the new playlist from the manager
				repeatMode = getRepeatMode();
				playlistMode = getShuffleMode();
				newPlaylist = Audio282881_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					// Update
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save it
					savePlaylist();
					
					// Reload the playlist at the service
					if(restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					
					if(audioService != null && isPlayingPlaylist()) {
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if(blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist, or one older than the requested age, leads to a fresh
				// expansion from the resource arrays.
				expandPlaylist();
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Restart player if it's playing the old playlist
				restartPlayer = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					// Playlist is the same
					restartPlayer = true;
				}
				
				// Get the new playlist from the manager
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode playlistMode;

				repeatMode = getRepeatMode();
				playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio282881_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					// Update
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Reload the playlist at the service now that it's expanded
					if(restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Clean up
				stopRefreshAnimation();
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Variables
				PlaylistStatus playlistStatus;
				String statusStr;
				
				// Get status
				statusStr = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
					// effect, the other statuses fall through.
					playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							// Reset button. The view might not have been set up yet
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's position where the tracks match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already has a list that does not match the current field and is not the
		// same as the new list, the method returns without handing anything over. Otherwise, if
		// the service's index no longer points at its current item, the position is searched in
		// the new list by item and then by uri. For example, service index 3 holding track X in a
		// list with the same tracks leaves the new list at index 3.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Playlists have the same tracks. Just update the position
					int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
					if(servicePlaylistPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							servicePlaylistPosition = newPlaylist.indexOf(currentItem);
							if(servicePlaylistPosition == -1) {
								servicePlaylistPosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							servicePlaylistPosition = -1;
						}
					}
					if(newPlaylist.isValidIndex(servicePlaylistPosition)) {
						newPlaylist.setCurrentIndex(servicePlaylistPosition);
					}
				}

				// Always update state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service has no list or a matching one. startIndex is reset with
			// every hand-over, as at every other place the service's playlist is replaced.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playback state name and current index. onPause and the refresh action call it, and
	 * refreshAdapter scrolls back to the stored row.
	 */
	private void savePlaylistState() {
		// Variables
		int index;
		int firstPosition;
		
		if(layoutManager != null) {
			// Get first visible item
			index = 0;
			firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstPosition != RecyclerView.NO_POSITION) {
				index = firstPosition;
			}
			
			// Save it
			SharedPreferences preferences;
			SharedPreferences.Editor editor;
			
			preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				editor = preferences.edit();
				if(editor != null) {
					// Save top position
					editor.putInt(LIST_INDEX_PREF, index);
					
					if(playlist != null) {
						editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					
					// Commit
					editor.commit();
				}
			}
		}
	}

	/**
	 * With a menu item, the refresh indicator is shown at once by expanding its action view.
	 * Without one, the request is recorded in refreshInProgress for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			// Action bar is set
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			// Action bar is not set
			refreshInProgress = true;
		}
	}
	
	/**
	 * This also works with no menu item; in that case it only clears the pending flag.
	 */
	// The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
	// trackInfo fields.
	void showAndHideCoverArt() {
	}

	void updateInfoIcon() {
	}

	/**
	 * Collapses the action view if a menu item exists, and always clears the pending flag.
	 */
	void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			// Clean up
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Looks up the seek bar again on every call. It enables the bar only while the service plays
	 * this list, sets its maximum to the duration and its position to the current time, and starts
	 * the one-second progress updater while playing. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				// Variables
				int currentPosition;
				int duration;

				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentPosition = audioService.getPosition();
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					// A duration of -1 from the service shows as 0:00 rather than being formatted.
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override 
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					@Override 
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					@Override 
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the updater's setProgress calls never send the
						// player back. The time label follows the drag even when this list is not
						// the one playing.
						if(fromUser && audioService != null) {
							if(isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayControls(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager receives the list through its static current-playlist slot, which must be set
	 * before startService. The intent itself only names the JSON file.
	 */
	private void savePlaylist() {
		// Set up service request
		Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.action.SAVE", null, this, Audio282881_PlaylistManager.class);
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282881_playlist.json");
		Audio282881_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * maxAge is in milliseconds. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		// Set up service request
		Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.action.LOAD", null, this, Audio282881_PlaylistManager.class);
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282881_playlist.json");
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	
	/**
	 * The type argument carries the playlist position chosen in the context menu. If storage
	 * permission is already granted, request codes 1, 2 and 3 map straight to the ringtone,
	 * notification and alarm types. Otherwise the pair is stored, and onRequestPermissionsResult
	 * finishes the job after an optional rationale dialog.
	 */
	private void requestStoragePermission(int requestCode, int type) {
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Show rationale and request permission.
			pendingRequestCode = requestCode;
			pendingRequestType = type;
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Audio282881.this, new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clean up
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clean up
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else {
				// Request permission
				ActivityCompat.requestPermissions(this, new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Permission has been granted. Set sound
			switch(requestCode) {
				case 1:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	
	/**
	 * Stores the request and, after the user confirms, opens the system write-settings screen with
	 * request code 50. onActivityResult then continues to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		
		// Show dialog
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request permission
						Intent intent;
						
						// Create intent
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						
						// Open write settings dialog
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clean up
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clean up
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. When access was granted and a request is still
		// pending, the chain moves on to the storage permission with the saved code and position.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				// Clean up
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One click listener serves both buttons, and callers tell them apart through the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Show dialog
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds an empty-source playlist carrying the key, the stored modes and this class name, and
	 * hands it to the manager as its current playlist. The intent passes the four resource array
	 * ids and asks for a save after expanding. The manager answers with PLAYLIST_EXPANDED or
	 * ERROR, and the refresh indicator runs until then.
	 */
	private void expandPlaylist() {
		// Variables
		Intent serviceIntent;

		// Start expander
		serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282881_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio282881/playlist_768762_703316_282881";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio282881_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282881_track_files);
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282881_track_titles);
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282881_track_descriptions);
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282881_track_types);
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282881_playlist.json");
		serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved top row. A pending refresh starts track 0 only when the service is stopped, or paused
	 * on a different list, so it never interrupts music that is playing.
	 */
	private void refreshAdapter() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282881));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore top item position
			SharedPreferences preferences;
			int index;
			
			preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				// Get saved position
				index = preferences.getInt(LIST_INDEX_PREF, 0);
				// Restore position
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			if(playlistRefreshPending && playlist != null && audioService != null) {
				if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
					playTrackAt(0);
				}
				playlistRefreshPending = false;
			}
		}
	}

	/**
	 * valueOf returns a constant or throws, so the playlist, service and OFF fallbacks are reached
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Variables
		Playlist.RepeatMode repeatMode;
		SharedPreferences preferences;
	
		repeatMode = null;
		preferences = getSharedPreferences(AUDIO_SHARED_PREFS, Context.MODE_PRIVATE);
		if(preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode != null) {
			// Repeat mode is already set
		}
		else if(playlist != null) {
			repeatMode = playlist.repeatMode;
		}
		else if(audioService != null) {
			repeatMode = audioService.getRepeatMode();
		}
		else {
			repeatMode = Playlist.RepeatMode.OFF;
		}
	
		return repeatMode;
	}
	
	/**
	 * The mode is pushed to the service and the playlist, then the icon is updated and the mode
	 * saved with a synchronous commit. A null or empty message skips the toast, which the options
	 * menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update service
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		// Update playlist
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Update icon
		updateRepeatIcon(repeatMode);
		
		// Save setting
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		preferences = getSharedPreferences(AUDIO_SHARED_PREFS, Context.MODE_PRIVATE);
		if(preferences != null) {
			editor = preferences.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		
		// Show message
		if(message != null && message.length() > 0) {
            showToast(message);
		}
	}

	/**
	 * As with repeat mode, the stored value wins, and the later fallbacks only run without a
	 * preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Variable
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences preferences;
	
		shuffleMode = null;
		preferences = getSharedPreferences(AUDIO_SHARED_PREFS, Context.MODE_PRIVATE);
		if(preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode != null) {
			// Shuffle mode is already set
		}
		else if(playlist != null) {
			shuffleMode = playlist.shuffleMode;
		}
		else if(audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		}
		else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	
		return shuffleMode;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update playlist
		if(playlist != null) {
			// The local list is reshuffled each time SHUFFLE is chosen. The service's list is
			// reshuffled only when hasSameOrder reports a different order from ours, or we have no
			// list.
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Get service
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		// Update service
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// Update icon
		updateShuffleButton(shuffleMode);
		
		// Save setting
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		preferences = getSharedPreferences(AUDIO_SHARED_PREFS, Context.MODE_PRIVATE);
		if(preferences != null) {
			editor = preferences.edit();
			if(editor != null) {
				editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		// Show message
		if(message != null && message.length() > 0) {
            showToast(message);
		}
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon in the secondary colour. ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Variables
		ImageView imageView;
		
		// Update button
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			switch(repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * SHUFFLE only recolours the button and keeps its current drawable. Every other mode resets
	 * the drawable and uses the secondary colour.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		// Variables
		ImageButton imageButton;
		
		// Update button
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			// Update icon
			switch(shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * True when the service holds a list that isSameAs reports equal to ours. Seeking, skipping,
	 * broadcast handling and the play controls all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Below API 23 there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		// Variables
		boolean canWrite;
		
		// Check SDK version
		if(Build.VERSION.SDK_INT < 23){
			// Permission is not needed
			canWrite = true;
		}
		else {
			// Call method
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Defaults to true and turns false only when telephony reports PHONE_TYPE_NONE. Devices
	 * without a phone lose the ringtone menu entry and the ringtone action.
	 */
	private boolean hasPhoneService() {
		// Variables
		boolean hasPhoneService;
		TelephonyManager telephonyManager;
		
		hasPhoneService = true;
		telephonyManager = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			// Check phone type
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}
		return hasPhoneService;
	}

	// Listener code
	@Override 
	public final void onTrackSelected(int position) {
		// Negative positions are ignored.
		if(position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the playlist cursor, then reads the item through the adapter at the same position. A
	 * play command with that index goes out only when an item was found and the service reference
	 * exists. titleView is reset so the next title update looks the view up again.
	 */
	private void playTrackAt(int position) {
		// Variables
		AudioItem item;
		
		// Update playlist position
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// Get item absolute position
		item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if(item != null) {
			if(audioService != null) {
				Intent serviceIntent;
				
				// Set playlist mode
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Send command
				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);

				// Start processing
				startService(serviceIntent);
				titleView = null;
				// Binding happens here when the activity is not yet connected, and
				// onServiceConnected then syncs the seek bar. Otherwise the seek bar is synced at
				// once.
				if(!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Takes RingtoneManager types: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and TYPE_ALARM is 4.
	 * Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		// Variables
		String soundTypeName;

		switch(type) {
			case 1:
				soundTypeName = getString(R.string.ringtone);
				break;
			case 2:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case 4:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return soundTypeName;
	}
	
	/**
	 * Checks run in order: external storage mounted, valid position, not a live stream, and a
	 * phone present for ringtones. Each failure shows a toast. Success hands the item, the
	 * playlist folder and the type to SetRingtoneService, whose result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int ringtoneType) {
		// Variables
		AudioItem item;
		String dialogText;
		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						dialogText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, dialogText, Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent;
					
						serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			dialogText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, dialogText, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override 
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Variables
		AudioItem item;
		
		// The group id encodes the action and the item id the row position, which is how
		// onContextItemSelected decodes them. Group 6 is track info, 1 ringtone, 2 notification, 3
		// alarm and 4 share. A null item gets a generic header and no info entry.
		if(playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean isFileCached(String uri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the path
		// the service maps that uri to.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// Override methods
	@Override 
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282881_activity_title);
	}

	@Override 
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		// Variables
		String eventName;
		
		// Always returns "audio_event".
		eventName = "Audio".toLowerCase() + "_event";
		return eventName;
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
		// Reachability of the parent screen is left to the shared checker.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The menu item id carries the playlist position and the group id selects the action, matching
	 * the groups added in onCreateTrackContextMenu. Groups 1 to 3 need write-settings access
	 * before the storage permission. An id of -1 or an unknown group goes to super.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		// Initialize values
		int position = item.getItemId();
		if(position != -1) {
			switch(item.getGroupId()) {
				case 1:
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if(notificationEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if(alarmEnabled) {
						if(canWriteSettings()) {
							requestStoragePermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if(shareEnabled) {
						// Share the playlist item instead of the page
						Intent shareIntent = null;
						if(playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if(shareItem != null) {
								String streamText = buildNowPlayingText(shareItem);
								if(streamText.length() == 0) {
									streamText = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, streamText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						// Start the sharing activity
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Only remembers the item and shows the progress dialog. The fetch itself starts
				// in onPrepareDialog for that dialog.
				case 6:
					if(playlist != null) {
						AudioItem trackInfoItem = playlist.getItem(position);
						if(trackInfoItem != null) {
							trackInfoItem.type.isLiveStream();
							pendingTrackInfoItem = trackInfoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Group 11 downloads with autoplay and group 12 caches without it. Both skip live
				// streams and items that cannot be downloaded. When the cache service is not
				// bound, an intent starts it with the same uri and autoplay flag.
				case 11:
					if(playlist != null) {
						// Variables
						AudioItem selectedItem;

						selectedItem = playlist.getItem(position);
						if(selectedItem != null && selectedItem.isDownloadable()) {
							if(!selectedItem.type.isLiveStream()) {
								// Download it
								if(cacheService != null) {
									// Service is bound
									cacheService.download(selectedItem.uri, false, true);
								}
								else {
									// Start service
									Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", selectedItem.uri);
									serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if(playlist != null) {
						// Variables
						AudioItem selectedItem;

						selectedItem = playlist.getItem(position);
						if(selectedItem != null && selectedItem.isDownloadable()) {
							if(!selectedItem.type.isLiveStream()) {
								// Caching it
								if(cacheService != null) {
									// Service is bound
									cacheService.download(selectedItem.uri, false, false);
								}
								else {
									// Start service
									Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", selectedItem.uri);
									serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; when it is unbound,
					// nothing happens.
					if(playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the selected row.
				case 14:
					int index = position;
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					index = position;
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause (16) and stop (17) act only when the service is playing this list and
					// the row is its current track. Otherwise the item does nothing, though it
					// still counts as handled.
					if(audioService != null && playlist != null) {
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							Intent serviceIntent;
							
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null) {
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							Intent serviceIntent;
							
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 18:
					if(audioService != null && playlist != null) {
						boolean progressReset;

						// For the playing row this seeks the player to 0 and clears the cached
						// progress. For any other row only the cached progress is cleared, and
						// only when the cache service is bound. The list is redrawn only when
						// something was reset.
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							progressReset = true;
						}
						else if(cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setProgress(uri, 0);
							progressReset = true;
						}
						else {
							progressReset = false;
						}
						if(progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							// Deleting goes through the bound service when possible, and otherwise
							// through a DELETE intent that starts AudioCacheService.
							if(cacheService != null) {
								// Service is bound
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								// Start service
								Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", selectedItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every known group returns true, even when a feature switch or a missing service
			// meant nothing was done.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// Super
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio282881_activity_title);

		// Inflate controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id rather than taking one from the
			// stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated != null) {
				// View is present
			}
			else {
				// Nothing was inflated
				stub.setVisibility(View.GONE);
			}
		}
		
		// Register play/pause
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Register skip and repeat/shuffle buttons
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Set up list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appLabelResId == -1) {
			appLabelResId = ColorUtils.getAppNameResId(this);
		}

		// The keys here must match those written in onSaveInstanceState, including "LastBad7Html".
		if(savedInstanceState != null) {
			// Load non-persistent members
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Load persistent members
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Continue initialization
		playlistRefreshPending = false;
		// When the manager is already loading or expanding, no second request is sent. Its
		// broadcast will deliver the list instead.
		if(!Audio282881_PlaylistManager.isLoading(this)) {
			// First check if the app has been compiled with an expandable playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282881_track_types, R.array.Audio282881_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// One day is 86,400,000 ms. With track info open or pending, the age is 0, the
				// same maxAge value loadPlaylist passes to the manager.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if(showingTrackInfo || pendingTrackInfoItem != null) {
					// Load it regardless of age while track info is involved
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else {
				// Expand local playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio282881/playlist_768762_703316_282881";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio282881_track_files, R.array.Audio282881_track_titles, R.array.Audio282881_track_descriptions, R.array.Audio282881_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				
				// Refresh player adapter
				refreshAdapter();
			}
		}
		else {
			// Playlist is already loaded or expanding
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio282881_track_types, R.array.Audio282881_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio282881_PlaylistManager.isExpanding(this)) {
				// Playlist is expanding. Start refresh progress
				startRefreshAnimation();
			}
		}

		// Enable media controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ad manager
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		
		// Set up rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		
		// Initialize theme
		applyColors(-1);
	}

	// Virtuals
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							// Reset that flag
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override 
						public void onCancel(DialogInterface dialog) {
							// Reset that flag
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override 
					public void onCancel(DialogInterface dialog) {
						// Don't do anything with it if it's done
						if(trackInfoTask != null) {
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

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate common menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up share menu item
		if(shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Set up refresh menu item
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress) {
				// Refresh action was requested but the menu was not yet ready
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Allow default menu items
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Clean up
		audioService = null;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		// Variables
		boolean success;

		success = false;
		// The shuffle items leave success false, so super.onOptionsItemSelected also sees them.
		// goto_current_track only shows a toast.
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				success = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				success = true;

				// Save list state
				savePlaylistState();
				
				// Start it expanding
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					success = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					success = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					success = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.share:
				success = true;
				String streamText = "";
				
				// With a track loaded, the text is "listening to" plus the now-playing title when
				// it is not no_track, then the item's uri if it can be shared. Without a track,
				// the playlist's current item is described. The app name is the last fallback.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						streamText = getString(R.string.listening_to, title);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null) {
						if(item2.hasShareableUri()) {
							if(streamText.length() > 0) {
								streamText += " ";
							}
							streamText += item2.uri;
						}
					}
				}
				else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						streamText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				
				if(streamText.length() == 0) {
					streamText = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, streamText);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				success = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				success = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent serviceIntent;
					
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				success = true;
				break;
			default:
				break;
		}
		return success || super.onOptionsItemSelected(item);
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set shuffle menu
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if(shuffleSubMenu != null) {
				int shuffleItemResource;
				
				// Get current mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemResource = R.id.shuffle_mode_off;
				}
				else {
					shuffleItemResource = R.id.shuffle_mode_on;
				}

				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemResource);
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		// Set repeat menu
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if(repeatSubMenu != null) {
				int repeatItemResource;

				// Find submenu item
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						repeatItemResource = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemResource = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemResource = R.id.repeat_mode_all;
						break;
					default:
						repeatItemResource = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemResource);
				if(repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		// Allow default menu items
		return super.onPrepareOptionsMenu(menu);
	}

	@Override 
	protected void onPause() {
		// Super
		super.onPause();

		// Save state
		savePlaylistState();

		// Clean up
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream info, description) shows its heading,
				// rule and text only when its field is non-empty, and otherwise hides all three.
				if(showingTrackInfo && trackInfoView != null) {
					// Update title
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Set artist
					View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					
					// Set album
					View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					// Set year
					View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					// Set shoutcast
					View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					// Set description
					View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// Restore scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the scroll runs after the dialog's layout, when the
								// scroll view has its content height.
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
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// A final copy lets the callbacks, which may run after the field changes, keep
				// hold of the item.
				final AudioItem getInfoItem = pendingTrackInfoItem;
				if(getInfoItem != null) {
					if(getInfoItem.type.isLiveStream()) {
						if(isNewBadHtml(getInfoItem.uri)) {
							// Load the stream metadata
							pendingTrackInfoItem = getInfoItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(
								new MetadataFetchTask.LoadCallback() {
									@Override 
									public void onResult(ShoutcastInfo result) {
										showTrackInfo(getInfoItem, result);
									}

									@Override 
									public void onError(String text, int code) {
										if(code == -3 || code == -1) {
											lastBadHtml = text;
										}
									}
								});
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { getInfoItem.uri });
						}
						else {
							showTrackInfo(getInfoItem, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackInfoItem = getInfoItem;
						TrackInfoCallback listener;

						listener = new TrackInfoCallback() {
							@Override 
							public void onTrackInfo(TrackInfo result) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = getInfoItem.title;
								trackInfoShoutcast = "";
								trackInfoArtist = result != null ? result.artist : "";
								trackInfoAlbum = result != null ? result.album : "";
								trackInfoYear = result != null ? result.year : "";
								trackInfoDescription = getInfoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						if(getInfoItem.isAsset()) {
							// Use an AssetFileDescriptor to get file info
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								// Localize URI
								String fileUri;
								String folder;

								fileUri = getInfoItem.uri;
								// Assets sit under the playlist folder, or under the built-in key
								// when no playlist is loaded. For example folder "f" and uri
								// "a.mp3" open "f/a.mp3"; an empty folder leaves the uri as it is.
								folder = playlist != null ? playlist.folder : "Audio282881/playlist_768762_703316_282881";
								if(folder != null && !"".equals(folder)) {
									fileUri = folder + "/" + fileUri;
								}

								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileUri) });
							}
							catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override 
										public void run() {
											showTrackInfo(getInfoItem, null);
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask itemInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = itemInfoTask;
							itemInfoTask.execute(new String[] { getInfoItem.uri });
						}
					}
				}
				else {
					// Nothing to fetch, so removal of the progress dialog is posted to run after
					// this prepare call has returned.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override 
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingRequestType holds the playlist position, and the request code picks the sound
		// type. A denial sets nothing, and the pending pair is cleared in every case.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clean up
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override 
	protected void onRestart() {
		super.onRestart();

		// Check if the playlist is expandable
		if(playlistExpandable) {
			AdHelper.refreshAds();
			
			// Check status of playlist
			PlaylistStatus playlistStatus = Audio282881_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
					expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED) {
				// Variable
				long maxAge = DateUtils.DAY_IN_MILLIS;
				
				// Load the playlist
				loadPlaylist(maxAge);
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
		// Set retaining flag
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save non-persistent members
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so a recreated dialog reopens at the
		// same spot.
		if(showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if(trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save persistent members
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		
		// Load current player type
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start the audio service
		if(!serviceBound && !serviceBindRequested) {
			Intent serviceIntent;

			serviceBindRequested = true;
			serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up broadcast receivers
		IntentFilter intentFilter;
		
		if(audioServiceReceiver == null) {
			// Set up intent filter
			intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set up receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if(setRingtoneReceiver == null) {
			// Set up intent filter
			intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set up receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if(playlistManagerReceiver == null) {
			// Set up intent filter
			intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282881.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set up receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updateSeekBar();
	}

	@Override 
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if(playlistExpandable && !Audio282881_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stop the cache synchronization task
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio service
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// Unregister receivers
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Take care of other things
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override 
	protected void onToolbarSwatchReady(int palette, int textColor) {
		// -1 means no swatch, so the controls keep their background and only the tint colours are
		// reapplied.
		if(palette != -1) {
			LinearLayout controlsFrame;
			
			// Color the music controls
			controlsBackgroundColor = palette;
			controlsFrame = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsFrame != null) {
				controlsFrame.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyColors(textColor);
	}
	
	@Override 
	protected void onUserLeaveHint() {
	}

	@Override 
	protected void setContentView() {
		// Set content view
		setContentView(R.layout.audio_main);
	}

	/**
	 * The pause button shows only when playing is true and the service plays this list. For
	 * example, playing true with another list in the service still shows play.
	 */
	private void updatePlayControls(boolean playing) {
		boolean playingPlaylist;

		// Determine if the service is playing the playlist
		playingPlaylist = playing && isPlayingPlaylist();
		
		// Show the play button if the service isn't playing the playlist or it's paused
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not new. A uri equal to lastBadHtml is treated as one whose metadata
	 * fetch already failed.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Clears the task fields at once, then posts the dialog work to the handler so it runs on its
	 * thread. The title gains the stream's song title after two line separators, and the stream
	 * info section gets status, listener, peak, maximum and bitrate lines.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		// Clean up
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if(handler != null) {
			handler.post(new Runnable() {
				@Override 
				public void run() {
					// Variables
					String lineSeparator;
					
					// Dismiss dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// Set the values first
					lineSeparator = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by reference, so an empty result shows
					// only the item's title with no stream section.
					if(result != null && result != ShoutcastInfo.empty()) {
						// Variables
						String statusStr;

						// Load fields
						if(result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						
						if(result.status != 0) {
							statusStr = getString(R.string.metadata_status_online);
						}
						else {
							statusStr = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = statusStr + lineSeparator 
							+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) 
							+ lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator 
							+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) 
							+ lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					else {
						// Load fields
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// Set showing flag
					showingTrackInfo = true;
					
					// Display the dialog
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so it is still saved and restored with
		// the instance state.
		statusText = text;

		// Show text
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		// Show time
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		// Show time
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void applyColors(int textColor) {
		// Initialize theme
		if(textColor == -1) {
			// Use the toolbar theme's text color
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
			}
		}
		
		// Set tinted drawables
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops when playback
	 * stops or seekBar is null, which onStop ensures.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Variables
			int currentPosition;

			if(audioService != null) {
				if(seekBar != null) {
					currentPosition = audioService.getPosition();
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}			
		}
	};
	
	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts, then adds the uri when
	 * it can be shared, and wraps the result in the listening_to string. For example title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". With no title the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Variables
		String text;
		
		text = "";

		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				// Variables
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String artistName;
				String albumName;
				String year;

				// Determine if there's any extra information given
				artistName = item.artist;
				albumName = item.album;
				year = item.year;
				hasArtist = false;
				hasAlbum = false;
				hasYear = false;
				if(artistName != null && artistName.length() > 0) {
					hasArtist = true;
				}
				if(albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				}
				if(year != null && year.length() > 0) {
					hasYear = true;
				}

				// Include additional information if it exists
				text = item.title;
				if(hasArtist || hasAlbum || hasYear) {
					text += " (";
					if(hasArtist) {
						text += artistName;
						if(hasAlbum) {
							text += ", " + albumName;
						}
						if(hasYear) {
							text += ", " + year;
						}
					}
					else if(hasAlbum) {
						text += albumName;
						if(hasYear) {
							text += ", " + year;
						}
					}
					else if(hasYear) {
						text += year;
					}
					text += ")";
				}
				if(item.hasShareableUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		
		return text;
	}
}
