/*
 * Shows one audio playlist in a RecyclerView with transport buttons, a seek bar and shuffle and
 * repeat indicators, and drives a bound AudioService through startService intents. The list comes
 * from Audio282800_PlaylistManager in one of two ways: it is loaded or expanded by intent and the
 * result arrives through PlaylistManagerReceiver broadcasts, or it is built straight from resource
 * arrays when the list is not expandable. onStart binds the service and registers the receivers,
 * and onStop saves the list, cancels cache work, unbinds and unregisters them. The playlist and
 * audioService fields are shared by every handler, and most actions first check whether the
 * service is playing this same list. Per-track context actions cover ringtone setting through a
 * permission chain, cache downloads, sharing, and a track-info dialog that is filled by
 * asynchronous fetch tasks.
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
 * The activity is its own click listener for the media controls and its own item and context-menu
 * listener for PlaylistAdapter. The adapter created in setupRecycler passes it three times, so row
 * taps and long-presses come back to onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio282800 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Text for the track-info dialog (id 2). showTrackInfo or the file-info callback fills these
	 * fields and onPrepareDialog reads them. They are written to the instance-state bundle so an
	 * open dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched. Context action 6 sets it before showDialog(3), and
	 * onPrepareDialog case 3 reads it to choose a fetcher. It is cleared when a result arrives,
	 * when the loading dialog is cancelled, or in onDestroy, and it is saved as
	 * "GettingTrackInfo".
	 */
	AudioItem pendingItem;

	/**
	 * Vertical scroll offset of the dialog's description. onSaveInstanceState captures it and a
	 * posted scrollTo in onPrepareDialog reapplies it. Each new fetch resets it to 0 so a new
	 * track opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 should be on screen. The OK button and cancel listener clear it, and
	 * onPrepareDialog fills the dialog views only while it is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Background pass that reconciles the cache service's records with the playlist and the player
	 * state. The caller must assign activity before execute(), because doInBackground reads its
	 * fields directly. The Boolean result says whether any record was changed.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		Audio282800 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task (onStop calls cancel(true)) skips the refresh even if it made
			// changes, so a stopped activity's adapter is not touched.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean changed = false;
			// The task needs both a playlist and a bound cache service. Without either, nothing is
			// examined and false is returned, so the list is not redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both flags are read once per run. When isStorageAvailable reports false, every
				// record marked downloaded is reset below, whether or not its file exists.
				boolean autoDelete = CacheSettings.isStorageAvailable();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Get the currently playing item.
					Playlist servicePlaylist = activity.audioService
							.getPlaylist();
					// Compares this activity's list with the service's list. It decides both
					// whether currentItem is meaningful and whether stale PLAYING or STREAMING
					// marks get cleared.
					boolean isCurrentPlaylist = activity.playlist
							.isSameAs(servicePlaylist);
					// When the service is playing a different list, currentItem is
					// AudioItem.empty(), so isSameTrack() marks no item in this list as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					// Go through our playlist and update each track's cache
					// status.
					int count = activity.playlist.size();
					// Cancellation is checked on every item so cancel(true) from onStop ends a
					// long list early. Null items are skipped rather than ending the loop.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						// Computed before the cache lookup because the status update at the end of
						// the loop needs it even for tracks that have no cache record yet.
						boolean isCurrentTrack = item.isSameTrack(currentItem);

						// Only tracks with a cache record go through the downloaded-file and
						// queued or stale status checks. The playing-status update after this
						// block runs for the current track either way.
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(path);
							boolean downloaded = cacheItem.downloaded;
							if (downloaded) {
								boolean fileExists = false;
								if (activity.audioCacheService != null) {
									if (path != null && path.length() > 0) {
										File file = new File(
												activity.audioCacheService
														.getFilePath(path));
										if (file != null && file.exists()) {
											fileExists = true;
										}
									}
								}
								// A record stays downloaded only when storage is available and the
								// file at getFilePath(path) exists. Otherwise it is reset, for
								// example after the cached file was removed outside the app.
								if (!autoDelete || !fileExists) {
									// Mark the item as not downloaded.
									activity.audioCacheService.setDownloaded(
											path, false);
									changed = true;
								}
							}

							// If we have automatic downloading selected as a
							// user option, and the current status of this item
							// is QUEUED, check whether to start downloading
							// it.
							CacheItem.CacheState status = cacheItem.state;
							// A QUEUED record starts downloading only when auto-download is on and
							// the item is downloadable and not a live stream, using the same flags
							// as the context-menu Download action. Records still marked PLAYING or
							// STREAMING are reset to STOPPED unless they are the current track of
							// the list the service plays.
							if (autoQueue
									&& status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.download(
												item.uri, false, false);
									}
								}
							} else if (status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING) {

								// If we aren't currently playing this list, or
								// this is not the currently playing item in the
								// currently playing list, then update its status
								// to STOPPED.
								if (!isCurrentPlaylist || !isCurrentTrack) {
									// Example: the service is playing track 3 of this list and
									// track 5 still carries PLAYING from earlier, so track 5
									// becomes STOPPED and track 3 is left alone.
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Update status if the current item is playing.
						if (isCurrentPlaylist) {
							// The current track gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused. changed is set on every such call, so
							// any run made while this list's track plays or is paused reports a
							// change and redraws the list.
							if (isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setStatus(
														path,
														CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(
												path,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The audio service is not available. Only check for files
					// we have marked as downloaded, but whose downloads no
					// longer exist.
					int count = activity.playlist.size();
					// Without the audio service nothing is known about playback, so this loop only
					// drops downloaded marks whose files are gone or whose storage is unavailable.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(path);
							boolean downloaded = cacheItem.downloaded;
							if (downloaded) {
								boolean fileExists = false;
								if (activity.audioCacheService != null) {
									if (path != null && path.length() > 0) {
										File file = new File(
												activity.audioCacheService
														.getFilePath(path));
										if (file != null && file.exists()) {
											fileExists = true;
										}
									}
								}
								if (!autoDelete || !fileExists) {
									// Mark the item as not downloaded.
									activity.audioCacheService.setDownloaded(
											path, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			// Return whether changes were made to our cache items. If so, the
			// UI needs to be updated.
			return new Boolean(changed);
		}
	}

	/**
	 * The running fetch for the track-info dialog, which may be a MetadataFetchTask, an
	 * AssetInfoTask or a RemoteInfoTask. It is cancelled by the loading dialog's cancel listener
	 * and by onDestroy, and it is nulled when a result is handled.
	 */
	TrackInfoTask infoTask;
	/**
	 * The last live-stream URI whose metadata fetch reported error code -3 or -1. isNewHtml
	 * compares against it so that asking again for that stream's info skips the fetch and shows
	 * the item without stream data. It is kept across recreation as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationChecker parentHelper = new AndromoActivity.NavigationChecker();
	private String statusText;
	/**
	 * True when the list is loaded or expanded through the playlist manager, false when onCreate
	 * builds it from resources. It controls the refresh menu item, saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next attach of the playlist with a bound service (setupRecycler or
	 * onServiceConnected) may start track 0. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the options menu exists or when the item was removed.
	 * showRefreshProgress falls back to startProgressOnReady while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
	 * start it. It is saved across recreation.
	 */
	private boolean startProgressOnReady;
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheSession cacheMonitor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet looked up. onCreate replaces it with ColorUtils.getAppNameResId, and the
	 * share paths pass it to ColorUtils.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Carry a ringtone request across the confirm dialogs, the write-settings screen and the
	 * permission callback, with -1 meaning none. pendingRingtoneType actually holds the playlist
	 * position of the track, which is later passed as setAsRingtone's first argument.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Control tint colors. applyThemeColors overwrites them from the toolbar theme, and the
	 * indicator updaters read them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindRequested stops onStart from calling bindService again while a bind is still pending.
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches checked by the context menu builder, its handlers and the options menu. All
	 * of them are true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set from the binder in audioConnection, and null before binding and after onDestroy. Almost
	 * every handler checks it before sending an intent.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop. A null value means the receiver
	 * is not registered, which keeps onStart from registering it twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private Audio282800.CacheStatusTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Flipped on each blinker tick so the current-time label blinks while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Started when the state becomes Paused. Playing, Preparing and Stopped stop it and force the
	 * label visible, so the label never stays hidden after the blinking ends.
	 */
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
	 * Created on the thread that builds the activity, which is the main thread. The fetch
	 * callbacks post to it so dialog and field updates happen on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282800_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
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
	 * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
	 * If that permission is now granted, the stored request resumes at the storage-permission
	 * step. If it is still denied, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) { // Write settings permission
			if (canWriteSettings()) {
				if (pendingRequestCode != -1) {
					if (pendingRingtoneType != -1) {
						requestPermissionForRingtone(pendingRequestCode,
								pendingRingtoneType);
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches on the clicked view's id to transport commands, local selection moves, shuffle
	 * toggling or repeat cycling.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this list to the service and starts playback at the list's
					// current index, or at 0 when there is no list. For example, with the
					// selection on row 4 the play intent carries TRACK_INDEX 4 and PLAYER_TYPE 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(
							"com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
					intent.putExtra(
							"com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",
							0);
					startService(intent);
					String label = buildEventName();
					String category = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, the service itself moves back. Otherwise only
				// the local selection moves and the rows are redrawn, and no playback starts.
				boolean playingCurrentList = isPlayingCurrentPlaylist();
				if (playingCurrentList) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Mirrors the previous button: the service advances only when it plays this list,
				// and otherwise the local selection moves with AdvanceReason.MANUAL.
				boolean playingCurrentList = isPlayingCurrentPlaylist();
				if (playingCurrentList) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the current shuffle mode, and inform the user.
				Playlist.ShuffleMode mode = getShuffleMode();
				// Shuffle is a two-way toggle. Any mode other than SEQUENTIAL turns it off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
				// toast at each step. setRepeatMode also stores the choice in preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String message;
				switch (repeatMode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				default:
					break;
				}
			}
		}
	}

	// Context menu handling
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = true;
		// onCreateTrackContextMenu adds each entry with the playlist position as its item id and
		// the action as its group id. The switch reads the action from getGroupId() and the track
		// from getItemId(). An id of -1 goes straight to the superclass.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
			// Groups 1, 2 and 3 double as request codes that onRequestPermissionsResult and
			// requestPermissionForRingtone map to ringtone, notification and alarm types. When
			// system settings cannot be written yet, the user is sent to the write-settings screen
			// first and the request resumes in onActivityResult.
			case 1: // Set as Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionForRingtone(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // Set as Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionForRingtone(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // Set as Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionForRingtone(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Downloads and then plays the track. A bound cache service is called directly, and
			// otherwise the DOWNLOAD intent starts it with AUTOPLAY true. Live streams and
			// non-downloadable items are ignored.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri,
											false, true);
								} else {
									Intent intent = new Intent(
											"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivatra.sdfawertasdafasd.extra.FROM_URI",
											item2.uri);
									intent.putExtra(
											"com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
											true);
									startService(intent);
								}
								String label2 = buildEventName();
								String category2 = getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			// Same as case 11 except that autoplay is false, so the file is only cached.
			case 12: // Download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri,
											false, false);
								} else {
									Intent intent = new Intent(
											"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivatra.sdfawertasdafasd.extra.FROM_URI",
											item2.uri);
									intent.putExtra(
											"com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			// Cancel works only through a bound cache service, and there is no intent fallback
			// here.
			case 13: // Cancel download
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
				}
				break;
			// Both group 14 and group 15 start the chosen track through playTrackAt.
			case 14: // Play
				playTrackAt(position);
				String label3 = buildEventName();
				String category3 = getActivityTitleForAnalytics();
				break;
			case 15: // Play
				playTrackAt(position);
				String label4 = buildEventName();
				String category4 = getActivityTitleForAnalytics();
				break;
			// Pause and Stop act only when the service plays this list and the chosen row is its
			// current track, so they have no effect on other rows.
			case 16: // Pause
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService
								.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(
										audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			case 17: // Stop
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService
								.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(
										audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				break;
			// Resetting the track that is playing also seeks the player to 0, and its stored
			// progress is cleared when the cache service is bound. Any other track only has its
			// stored progress cleared, which needs the cache service. For example, row 2 that is
			// not current with no cache bound changes nothing and causes no redraw.
			case 18: // Reset progress
				if (audioService != null) {
					if (playlist != null) {
						boolean isPlaying = playlist.isSameAs(audioService
								.getPlaylist());
						boolean isSame = isPlaying ? playlist.isCurrentIndex(position)
								: false;
						boolean updated = false;
						if (isSame) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(position), 0);
							}
							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(position), 0);
								updated = true;
							}
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Removes the cached file directly when the cache service is bound, and otherwise
			// sends the DELETE intent with the track URI.
			case 19: // Delete download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.uri);
						} else {
							Intent intent = new Intent(
									"com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivatra.sdfawertasdafasd.extra.FROM_URI",
									item2.uri);
							startService(intent);
						}
					}
				}
				break;
			// The fetch happens in onPrepareDialog for id 3. Storing pendingItem before showDialog
			// is what tells it which track to look up.
			case 6: // Track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			// Shares a text/plain description of this row through ACTION_SEND. Missing playlists
			// or items produce a toast instead of an intent.
			case 4: // Share
				if (shareEnabled) {
					// Share this track.
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// Try this song.
							String text = describeItem(item2);

							// If we still don't have any text, use the name of
							// our app.
							if (text.length() == 0) {
								String appName = ColorUtils.getAppName(this, accentColor);
								text = getString(R.string.listening_to,
										appName);
							}

							// Make the Intent.
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			default:
				success = super.onContextItemSelected(item);
				break;
			}
		} else {
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	/**
	 * The layout is set up first, then state is restored, then the playlist is obtained. The
	 * playlist comes either asynchronously from the manager or synchronously from resources when
	 * it is not expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean savedShowingTrackInfo = false;
		super.onCreate(savedInstanceState);

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio282800_activity_title);

		// Load the media control buttons layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. An inflated id of -1 (View.NO_ID) keeps
		// the layout's own root id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();

			// If we failed to load the layout, get rid of this view group.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get a reference to the play, pause, prev and next buttons.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Get references to the shuffle and repeat mode indicators.
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Get a reference to the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size is declared because row changes do not alter the RecyclerView's own
		// dimensions.
		recyclerView.setHasFixedSize(true);

		// Use a vertical linear layout manager for displaying the list.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Look up the value used for the app name when sharing.
		if (accentColor == -1) {
			accentColor = ColorUtils.getAppNameResId(this);
		}

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// Get the current track info dialog status.
			savedShowingTrackInfo = showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Get the AudioItem waiting for track info, if any.
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A pending info fetch counts as showing track info, which forces an immediate
				// playlist reload below.
				savedShowingTrackInfo = true;
			}

			// Get the track info fields so they can be displayed.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Update the status.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Set accessory variables that keep track of special states our
			// action bar might be in.
			startProgressOnReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// When no load is already running, an expandable list starts an asynchronous load and a
		// plain list is built from resources right away. When a load is already running, its
		// result will arrive through PlaylistManagerReceiver.
		if (!Audio282800_PlaylistManager.isLoading(this)) {
			// Check whether the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio282800_track_types,
					R.array.Audio282800_track_files);

			// Load any previously saved playlist, or build the default one.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Maximum age of the saved list: 0 when track info was being shown, otherwise
				// 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMilliseconds = savedShowingTrackInfo ? 0
						: 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAgeMilliseconds);
			} else {
				// The non-expandable path builds the list synchronously, keyed by this folder
				// path, with the stored shuffle and repeat modes, and attaches it at once.
				String audioPath = "Audio282800/playlist_768762_703316_282800";
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.key = audioPath;
				expander = expander.fromResources(this,
						R.array.Audio282800_track_files,
						R.array.Audio282800_track_titles,
						R.array.Audio282800_track_descriptions,
						R.array.Audio282800_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				setupRecycler();
			}
		} else {
			// On a fresh start during a running load, the expandable flags are recomputed because
			// no saved state supplies them, and the spinner is shown if the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio282800_track_types,
						R.array.Audio282800_track_files);
			}
			if (Audio282800_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set the volume control streams.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ads to the layout.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// Remember the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Update the control colors from the theme.
		final int defaultColor = -1;
		// Passing -1 makes applyThemeColors take the toolbar theme's primary text color.
		applyThemeColors(defaultColor);
	}

	/**
	 * Id 2 is the track-info dialog. Its inflated view is kept in trackInfoView for
	 * onPrepareDialog to fill. Id 3 is an indeterminate loading dialog. Other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 2: // Track meta-data info screen
			// Inflate the dialog contents from our custom layout.
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: // Track info: Loading
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the loading dialog stops the running fetch and discards the dialog. This
			// only happens when a task exists, so a cancel after the result was handled does
			// nothing.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(id);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the Share button.
		if (shareMenuEnabled) {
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

		// Set up the Refresh button.
		if (needRefreshAction) {
			// Kept so the spinner can be started later. A spinner requested before the menu
			// existed is started now.
			refreshItem = menu.findItem(R.id.refresh);

			// Start the refresh progress animation if it was requested
			// earlier.
			if (startProgressOnReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops blinking, cancels any info fetch and drops the service reference. Unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		// Cancel and destroy any leftover loader tasks.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean success = true;
		int itemId = item.getItemId();
		switch (itemId) {
		// The scroll position is saved before expanding so that setupRecycler can restore it once
		// the new list arrives.
		case R.id.refresh: // Refresh
			// Save the current playlist position.
			savePosition();

			expandPlaylist();

			String label = buildEventName();
			String category = getActivityTitleForAnalytics();
			break;
		// Prefers the service's now-playing text, skipping the "no track" text, plus the item URI
		// when it is shareable. Without a service track it describes the selected row. As a last
		// resort it falls back to the app name.
		case R.id.share: // Share
		{
			// Share either the current song, or this list.
			String text = "";

			if (audioService != null && audioService.hasTrack()) {
				// We have a current track, describe it.
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0) {
					String noTrack = getString(R.string.no_track);
					if (!currentTitle.equals(noTrack)) {
						text = getString(R.string.listening_to,
								currentTitle);
					}
				}

				// If this track has a link, include it.
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					// We have a selected, but not (yet) playing item.
					// Try this item.
					text = describeItem(playlist.getCurrentItem());
				}
			}

			// If we still don't have any text, use the name of our app.
			if (text.length() == 0) {
				String appName = ColorUtils.getAppName(this, accentColor);
				text = getString(R.string.listening_to, appName);
			}

			// Make the Intent.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);

			// Start the share activity.
			startActivity(sendIntent);
		}
			break;
		case R.id.goto_current_track: // Goto current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		// Returning false here means super.onOptionsItemSelected still runs after the mode is
		// applied. No toast is shown because the message is null.
		case R.id.shuffle_mode_off: // Off
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			success = false;
			break;
		case R.id.shuffle_mode_on: // On
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			success = false;
			break;
		// Repeat choices from the menu apply only when a list exists, and otherwise are passed to
		// the superclass.
		case R.id.repeat_mode_off: // Off
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				success = false;
			}
			break;
		case R.id.repeat_mode_all: // All Tracks
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				success = false;
			}
			break;
		case R.id.repeat_mode_single: // Single Track
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				success = false;
			}
			break;
		case R.id.stop: // Stop
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			success = false;
		}
		// Any id not handled here, or handled with success false, falls through to the superclass.
		return success || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state on every pause so they survive process death.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the current playlist position.
		savePosition();

		retainingInstance = false;
	}

	/**
	 * Refreshes a managed dialog before each show. For id 2 it copies the stored fields into the
	 * views. For id 3 it starts the fetch that will later replace the loading dialog with id 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // Track info
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Set the title.
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Set the artist.
					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream data, description) shows its
					// heading, divider and text only when its field is non-empty, and otherwise
					// all three are GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					} else {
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

					// Set the album.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					} else {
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

					// Set the year.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					} else {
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

					// Set the Shoutcast meta-data.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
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
					} else {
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

					// Set the description.
					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to where we left off.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out the
							// description. Before layout, scrollTo would be clamped to a height of
							// 0.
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
			break;
		// Picks the fetcher from the item kind: live streams use MetadataFetchTask on the URI,
		// bundled assets use AssetInfoTask on an opened file descriptor, and everything else uses
		// RemoteInfoTask on the URI.
		case 3: // Track info loading
		{
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// It's a Shoutcast stream.
					String html = item.uri;
					// A stream that last failed with code -3 or -1 is not fetched again, and its
					// info is shown without stream data.
					if (isNewHtml(html)) {
						pendingItem = item;
						MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String text, int code) {
								// The task still ends with onResult, which shows the item without
								// meta-data.
								if (code == -3 || code == -1) {
									lastBadHtml = text;
								}
							}
						};
						MetadataFetchTask fetcher = new MetadataFetchTask(callback);
						infoTask = fetcher;
						fetcher.execute(new String[] { html });
					} else {
						// Show the track info without stream meta-data.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// It's not a Shoutcast stream, so the meta-data comes from
					// the file.
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// The info callback posts to the handler, so the field and dialog
							// updates always run on the UI thread. A null info yields empty title,
							// album, artist and year, while the description comes from the item.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										infoTask = null;
										pendingItem = null;
										removeDialog(3);
										trackInfoTitle = (info != null) ? info.title : "";
										trackInfoAlbum = (info != null) ? info.album : "";
										trackInfoArtist = (info != null) ? info.artist : "";
										trackInfoYear = (info != null) ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoTask fetcher = new AssetInfoTask(callback);
						infoTask = fetcher;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "Audio282800/playlist_768762_703316_282800" and URI "a.mp3" give
							// "Audio282800/playlist_768762_703316_282800/a.mp3". A null or empty
							// folder leaves the URI as it is.
							String folder = playlist != null ? playlist.folder : "Audio282800/playlist_768762_703316_282800";
							path = folder != null && !"".equals(folder) ? folder
									+ "/" + path : path;
							AssetFileDescriptor afd = getAssets().openFd(path);
							fetcher.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// We failed to get track info. Warn the user and
							// clean up.
							e.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared at once,
							// and the loading dialog is removed with a toast on the UI thread.
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Toast.makeText(Audio282800.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// It's an online file.
						RemoteInfoTask fetcher = new RemoteInfoTask(callback);
						infoTask = fetcher;
						fetcher.execute(new String[] { item.uri });
					}
				}
			} else {
				// No item is waiting, for example after a cancel followed by recreation, so the
				// loading dialog is closed with an error toast.
				if (handler != null) {
					// Our track went away before we even got started. Warn the
					// user.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio282800.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
			break;
		}
	}

	/**
	 * Marks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens. Unknown repeat modes mark Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Check the appropriate shuffle mode item.
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Check the appropriate repeat mode item.
				int itemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestPermissionForRingtone. When the first permission is
	 * granted, the track at the stored position is set as ringtone, notification or alarm sound. A
	 * denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: // Ringtone
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_RINGTONE);
			}
		}
			break;
		case 2: { // Notification sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			break;
		case 3: // Alarm sound
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// The pending request is dropped after any result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On returning to the activity, an expandable list is refreshed: an EXPANDED status expands
	 * again and a SAVED status reloads the file if it is under a day old. Other statuses leave the
	 * list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist.
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio282800_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with a retained instance. onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back. The info fields are saved even when null so that a
	 * half-finished fetch restores consistently.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save which track we are getting track info for, if any.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Save the last HTML address that did not point to a valid Shoutcast
		// stream.
		outState.putString("LastBad7Html", lastBadHtml);

		// Save whether we are currently showing track info.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If we are showing the track info dialog, save the current scroll
		// position.
		if (showingTrackInfo) {
			// The scroll offset is read from the live view only while the dialog is showing.
			// Otherwise the restored value 0 from onCreate applies.
			if (trackInfoView != null) {
				// Save the current scroll position.
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// Save the track info itself, if it exists. (It might be being
		// displayed, or it might still be null).
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save accessory variables that track our action bar's state.
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text.
		outState.putString("StatusText", statusText);
	}

	/**
	 * Runs before the activity is visible: it reads the default play mode, binds the audio service
	 * if needed, registers the three receivers, and syncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Check the default playing mode.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to our audio service.
		if (!serviceBound) {
			// The bind uses the START action with player type 0. The service reference arrives
			// later in audioConnection.onServiceConnected.
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent(
						"com.mivatra.sdfawertasdafasd.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra(
						"com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",
						0);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only when its field is null, matching the nulling in onStop,
		// so restarts do not register twice.
		if (audioReceiver == null) {
			// Create our audio service filter.
			IntentFilter filter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Create our ringtone receiver filter.
			IntentFilter filter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Create our playlist receiver filter.
			IntentFilter filter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The order matters: the list is saved first while playlist is still current, then background
	 * work and bindings are released. A save already running in the manager is not duplicated.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless a save is already in progress.
		if (playlistExpandable) {
			if (!Audio282800_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Ditch our views.
		trackTitleView = null;
		// Cached views are dropped so the next setTrackTitle or updateSeekBar looks them up again.
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A toolbar color of -1 means no swatch, so the controls keep their background. The text color
	 * still goes to applyThemeColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * True only when both the service and a local list exist and isSameAs reports they are the
	 * same list. Most control and broadcast handling depends on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;

		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				isPlaying = playlist.isSameAs(servicePlaylist);
			}
		}

		return isPlaying;
	}

	/**
	 * Builds the stream track-info text and swaps the loading dialog for dialog 2. The fetch state
	 * is cleared right away so a late cancel finds no task, and the UI work is posted to the
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Display the Shoutcast meta-data in the dialog.
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference, so only that exact object
					// means there is no stream data.
					if (info != null && info != ShoutcastInfo.empty()) {
						String system = System.getProperty("line.separator");
						// Example: item title "Radio" and song "News" give "Radio", two line
						// separators, then "News". Without a song title only "Radio" is used. A
						// status of 0 reads as offline.
						if (info.getSongTitle().length() > 0) {
							// This stream has title information in it.
							trackInfoTitle = item.title + system + system
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and any other value as online.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ system
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ system
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ system
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ system
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// We have no track info.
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
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null URI counts as not new, so no fetch is attempted. Any URI that differs from the last
	 * failing one is new.
	 */
	private boolean isNewHtml(String stringInHtml) {
		boolean isNew = false;
		if (stringInHtml != null) {
			isNew = !stringInHtml.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Seeds the manager's loaded-playlist slot with a default list under the shared key and stored
	 * modes, then asks it to expand from the resource arrays. The intent asks the manager to save
	 * the result to Audio282800_playlist.json afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio282800_PlaylistManager.class);

		// Seed the playlist manager with the default playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.key = "Audio282800/playlist_768762_703316_282800";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist onDemand = expander.build();
		Audio282800_PlaylistManager.setLoadedPlaylist(onDemand);

		// Expand.
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282800_track_files);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282800_track_titles);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282800_track_descriptions);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282800_track_types);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282800_playlist.json");
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	/**
	 * Attaches the current playlist: the adapter is created on the first call and only swapped
	 * onto the new list afterwards. It then restores the saved scroll position and may start
	 * playback when a refresh is pending.
	 */
	private void setupRecycler() {
		if (recyclerView != null) {

			// Attach the playlist to our recycler view.
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(
								Audio282800.this,
								Audio282800.this,
								Audio282800.this, playlist,
								R.layout.audio_list_row_audio282800));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Get the playlist selection position, if any was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// "listIndex" is the first fully visible row saved by savePosition, with 0 when
				// nothing was saved.
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			if (refreshPending) {
				if (playlist != null) {
					if (audioService != null) {
						boolean doPlay = false;
						boolean newList = playlist.isSameAs(audioService
								.getPlaylist());
						// A stopped service always starts track 0. A paused service starts it only
						// when the service's list is not this one, so a paused track of this list
						// is not restarted. refreshPending is cleared only when a service was
						// available.
						if (audioService.isStopped()) {
							doPlay = true;
						} else if (audioService.isPaused()) {
							if (!newList) {
								doPlay = true;
							}
						}
						if (doPlay) {
							playTrackAt(0);
						}
						refreshPending = false;
					}
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playback state name and the current track index in
	 * the activity's private preferences. commit() writes synchronously before the activity can be
	 * killed.
	 */
	private void savePosition() {
		// Save the current playlist position and associated variables.
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, and it is stored as
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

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

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists, the request
	 * is remembered in startProgressOnReady instead.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItem toSpin = refreshItem;
			android.support.v4.view.MenuItemCompat.expandActionView(toSpin);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Collapses the action view if the menu exists, and always clears the deferred request.
	 */
	void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressOnReady = false;
	}

	// The track-info helpers' view and display steps: onPrepareDialog fills the dialog from the
	// trackInfo fields.
	void updateTrackInfoText() {
	}

	void updateCurrentTrackDisplay() {
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream,
	 * and the device has telephony when the type is a ringtone. Only then does it send the item,
	 * its folder and the type to SetRingtoneService. Each failed check shows a toast.
	 */
	private void setAsRingtone(int tracksIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(tracksIndex) ? playlist
						.getItem(tracksIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// It's a live stream, which can't be set as a sound.
						String typeName = getTypeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(
								this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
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
			String typeName = getTypeName(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	// Copies the service's position into the given playlist and hands it to
	// the service.
	private void syncServicePlaylist(Playlist newList) {
		// Does nothing unless both the service and the new list exist. A service without a list
		// simply receives the new list.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.prepare();
				// When the service's list matches the activity's list, only the playback state is
				// copied. A different list that is not the same as newList is left in the service
				// untouched by returning early.
				if (!oldList.matches((Object) playlist)) {
					if (!oldList.isSameAs(newList)) {
						return;
					}
					// Same list, probably updated. Stick to the same track if
					// the offset is invalid.
					int newOffset = oldList.getCurrentIndex();
					// The service's index is kept only if it is valid and still points at the
					// service's current item. Otherwise that item is searched for in newList,
					// first by equality and then by URI. Example: the playing track moved from row
					// 3 to row 5 in the updated list, so indexOf returns 5.
					if (newOffset == -1
							|| !AudioItem.areSame(oldList.getItem(newOffset),
									audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							newOffset = newList.indexOf(oldItem);
							if (newOffset == -1) {
								newOffset = newList.indexOfUri(oldItem.uri);
							}
						} else {
							newOffset = -1;
						}
					}
					if (newList.isValidIndex(newOffset)) {
						newList.setCurrentIndex(newOffset);
					}
				}
				// The playback state is copied so the new list reports the same playing or paused
				// state as the one it replaces.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Works out the active color from the argument, or from the toolbar theme when the argument is
	 * -1. The inactive color is the theme's secondary text color derived from it. Transport
	 * buttons and time labels get the active color and the shuffle and repeat indicators the
	 * inactive one, until their updaters recolor them.
	 */
	private void applyThemeColors(int accentIn) {
		// Get our toolbar's text color.
		if (accentIn == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils
						.getThemedContext(this, theme));
			}
		} else {
			activeColor = accentIn;
		}

		// Get our current inactive item color.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		// Apply these colors to all the current media controls.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so only newer releases ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Remembers the request and asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, which continues in onActivityResult. Cancel or back
	 * clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int tracksIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = tracksIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The negative button shares the default branch, so any answer other than
						// OK drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE: // No button
						default: // Cancel
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE: // Yes button
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
							startActivityForResult(intent, 50);
							break;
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
	 * Always returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load Audio282800_playlist.json with the given maximum age in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeInMilliseconds) {
		Intent i = new Intent(
				"com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.action.LOAD",
				null, Audio282800.this,
				Audio282800_PlaylistManager.class);
		i.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282800_playlist.json");
		i.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(i);
	}

	/**
	 * Treats the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE, so a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean _return = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null
				&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			_return = false;
		}
		return _return;
	}

	/**
	 * The stored name under "PLAYLIST_MODE" wins and defaults to SEQUENTIAL. valueOf throws
	 * IllegalArgumentException for a name that is not a constant. The fallbacks to the list, the
	 * service and SEQUENTIAL apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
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

	/**
	 * Same lookup as getShuffleMode, using "REPEAT_MODE" with a default of OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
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
	 * Builds the share text from the title, then any of artist, album and year in parentheses,
	 * then the URI when it is shareable, all wrapped in the listening_to string. Without a title
	 * only the URI, or nothing, is used.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;

				if (artist != null) {
					if (artist.length() > 0) {
						haveArtist = true;
					}
				}
				if (album != null) {
					if (album.length() > 0) {
						haveAlbum = true;
					}
				}
				if (year != null) {
					if (year.length() > 0) {
						haveYear = true;
					}
				}

				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				// With only an album "B" it gives "Song (B)".
				if (haveArtist || haveAlbum || haveYear) {
					// Add extra details.
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}

					title += ")";
				}

				// Add the link.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				// We have no title. Use the link, if any.
				String description = item.uri;
				if (description != null && description.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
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
	 * Stores the request and then checks external-storage write permission. If it is missing, the
	 * system prompt is shown, after a rationale dialog when the platform says one is due, and the
	 * result arrives in onRequestPermissionsResult. If it is already granted, the code maps
	 * straight to a ringtone type and the request is cleared.
	 */
	private void requestPermissionForRingtone(int requestCode, int tracksIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = tracksIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Explain to the user why we need storage access.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: // No button
								default: // Cancel
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE: // Yes
																		// button
									ActivityCompat
											.requestPermissions(
													Audio282800.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingRequestCode);
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1: // Ringtone
				setAsRingtone(tracksIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Notification
				setAsRingtone(tracksIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // Alarm
				setAsRingtone(tracksIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The display rotation captured in onCreate, with -1 until it has been read.
	 */
	private int rotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions, which mean no valid row, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			String label2 = buildEventName();
			String category2 = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the action as its group id and the playlist position as its item id, which
	 * onContextItemSelected decodes. An invalid position yields an empty menu. The ringtone entry
	 * also requires telephony, matching the check in setAsRingtone.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Add Ringtone, Notification sound, Alarm to all menus, as
				// enabled.
				if (ringtoneEnabled) {
					if (hasTelephony()) {
						menu.add(1, position, 0,
								R.string.audio_context_menu_ringtone);
					}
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
	}

	/**
	 * Reacts to player broadcasts only while the service plays this list, so another list's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					// Update how our UI looks, based on whether we are paused
					// or playing.
					String stateName = intent
							.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					int playerTypeInt = intent.getIntExtra(
							"com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					// The extra carries an AudioService.PlaybackState constant name, which is
					// parsed with valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateName);

					switch (state) {
					// Playing and Preparing show the pause button and stop the blink with the time
					// visible. Preparing also resets the time to "0:00" and shows the service's
					// now-playing text. Paused shows the play button and starts blinking.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar and time, shows the play button and ends blinking. It
					// blanks the title unless it already shows the "no track" text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						// Not handled.
						break;
					}
					// Every handled state change redraws the rows so their playing marks follow
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
					// The position updates both the bar and the label. It is in the same unit as
					// getDuration, which updateSeekBar used as the bar's maximum.
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					// A null or empty text becomes "no track". When the service is stopped, any
					// other text is blanked unless the title already reads "no track". Example:
					// stopped with the title "Song A" gives an empty title.
					if (text == null) {
						text = getString(R.string.no_track);
					} else if (text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						boolean isStopped = false;
						if (audioService != null) {
							isStopped = (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);
						}
						if (isStopped) {
							if (statusText != null) {
								if (!statusText
										.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					String description = intent
							.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if (description != null) {
						setTrackTitle(description);
					}
				}
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, syncs the seek bar and blinking, and
	 * reconciles playlists. If the service holds the same list, the activity adopts the service's
	 * object. If the service has no list or an empty one, it receives ours. A different non-empty
	 * list is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update the player views with service values.
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Get the latest playlist from the audio service, if it has
			// one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's list object means later changes to shuffle, repeat or
					// index are seen by both sides.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist. Populate it.
					audioService
							.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh starts track 0 whenever this connect finds a local list.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Show the current shuffle and repeat modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it keeps the cache service reference and queues a load of Audio282800_cache.dat
	 * from disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Have the service load the cache contents from disk.
			audioCacheService.queueLoad("Audio282800_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Handles the manager's results. LOADED installs the list, syncs it with the service, attaches
	 * it and saves it. EXPANDED does the same without a save and then hides the spinner.
	 * NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String plManagerAction = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(plManagerAction)) {
				// Computed before playlist is replaced. With no service the value is false, with a
				// service that has no list it is true, and otherwise it is whether the service's
				// list is the same as the old local list. When true, the new list is handed to the
				// service below.
				boolean isMatchingService = (audioService != null) ? ((audioService
						.getPlaylist() != null) ? audioService
						.getPlaylist()
						.isSameAs(playlist)
						: true) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio282800_PlaylistManager
						.getLoadedPlaylist();
				if (newList != null) {
					// The playlist is ready for use. Plug it into our current
					// coordinating service, if any.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The stored modes are applied first so the list handed to the service carries
					// the user's current shuffle and repeat settings.
					syncServicePlaylist(playlist);

					setupRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save this list.
					savePlaylist();

					if (isMatchingService) {
						audioService
								.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(plManagerAction)) {
				// The saved playlist could not be loaded; expand it instead.
				expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(plManagerAction)) {
				// Same rule as for LOADED. No save follows because expandPlaylist asked the
				// manager to save after expanding.
				boolean isMatchingService = (audioService != null) ? ((audioService
						.getPlaylist() != null) ? audioService
						.getPlaylist()
						.isSameAs(playlist)
						: true) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio282800_PlaylistManager
						.getLoadedPlaylist();
				if (newList != null) {
					// The playlist is ready for use. Plug it into our current
					// coordinating service, if any.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isMatchingService) {
						audioService
								.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(plManagerAction)) {
			} else if ("com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.broadcast.ERROR"
					.equals(plManagerAction)) {
				// The status extra is a PlaylistStatus constant name. Only ERROR_EXPANDING needs
				// handling, to stop the spinner.
				String statusCode = intent
						.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name. The list itself goes through the manager's
	 * static loaded-playlist slot, so it must be set before the service starts.
	 */
	private void savePlaylist() {
		// Save the current playlist to disk.
		Intent intent = new Intent(
				"com.mivatra.sdfawertasdafasd.Audio282800.PlaylistManager.action.SAVE",
				null, this, Audio282800_PlaylistManager.class);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282800_playlist.json");
		Audio282800_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks the bar up again each call, since onStop drops it. It is enabled only while the
	 * service plays this list: the maximum becomes the duration, position -1 shows 0, and the
	 * once-a-second updater starts when playing. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playingCurrentList = false;
			if (audioService != null) {
				playingCurrentList = isPlayingCurrentPlaylist();
			}

			if (playingCurrentList) {
				// Update seek bar maximum and current values, and
				// listen for position changes made by the user.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this list. Programmatic
				// setProgress calls report fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// Update the current track position if the
								// audio service is currently playing our
								// playlist.
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								// Update the current time view to display the
								// new position.
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update media control button state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable the seek bar.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Refreshes the bar and time from the service, then reposts itself every 1000 ms while the
	 * service reports playing. A pause or stop therefore ends the chain after one more tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * statusText is updated even when the view is missing, so the saved and restored title stays
	 * correct.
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

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Selects the row, then needs both an adapter item and a service. It hands the list to the
	 * service and sends play with TRACK_INDEX set to the position. If the service is not yet
	 * bound, the same intent is used to bind it, and otherwise the seek bar is synced.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position)
				: null;
		if (item != null && audioService != null) {
			audioService
					.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(
					"com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
					position);
			startService(intent);

			trackTitleView = null;
			// trackTitleView is nulled above so updateSeekBar re-finds it and refreshes the title
			// from the service.
			if (!serviceBound) {
				// Not bound yet. Bind to the service.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when a pause state is
	 * requested and the service is playing this list.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean isCurrent = false;

		if (showPause) {
			isCurrent = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain icon in the inactive color, ONE_TRACK shows the
	 * repeat-one icon, and ALL_TRACKS shows the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (view != null) {
			Resources res = null;
			switch (mode) {
			case OFF:
				res = getResources();
				view.setImageDrawable(res
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				res = getResources();
				view.setImageDrawable(res
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				res = getResources();
				view.setImageDrawable(res
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
				view.setColorFilter(color);
				// This second setColorFilter replaces the primary-color filter set just before, so
				// the active color is the one that shows.
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				res = getResources();
				view.setImageDrawable(res
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, and stores the
	 * mode under "REPEAT_MODE". A toast appears only for a non-empty message, so the menu paths,
	 * which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save this setting.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Inform the user.
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Turning shuffle on reorders the local list. The service's list is reshuffled only when there
	 * is no local list or hasSameOrder reports it differs from the local one. The mode is stored
	 * under "PLAYLIST_MODE" for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean hasNewList = true;
				if (playlist != null) {
					hasNewList = !serviceList.hasSameOrder(playlist);
				}
				if (hasNewList) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Save this setting.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Inform the user.
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			Resources res = null;
			switch (mode) {
			case SEQUENTIAL:
				res = getResources();
				indicator
						.setImageDrawable(res
								.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only recolors to the active color and keeps whatever icon is already set.
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				res = getResources();
				indicator
						.setImageDrawable(res
								.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A single Toast is created once and then reused with new text, so quick toggles update one
	 * message instead of queuing several.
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
	 * OK and Cancel share one listener that tells them apart by the which argument. Dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}
}
