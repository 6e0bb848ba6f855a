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

public class Audio282822 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Created with the activity on the main thread. Its posts run dialog and track-info work after
	 * the current callback has returned.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so every instance of this screen shares one checker for the parent-reachability test
	 * in isParentReachable.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	private static boolean firstLaunch = true;
	/**
	 * statusText mirrors whatever setTrackTitle last wrote. It is saved in the instance state and
	 * compared against the no_track string to decide whether a stop should blank the title.
	 */
	String statusText, trackInfoTitle, trackInfoDescription, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	private int toolbarColor;
	private TextView totalTimeView = null;
	private TextView currentTimeView = null;
	private TextView trackTitleView = null;
	private MenuItem refreshMenuItem = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	/**
	 * playlistExpandable says whether the playlist must go through the playlist manager.
	 * refreshAnimating records that the refresh animation was requested before the menu item
	 * existed. refreshActionReady decides whether the refresh menu item is kept.
	 * needsPlaylistRefresh makes the next bind or list refresh start track 0.
	 */
	private boolean playlistExpandable, refreshAnimating, refreshActionReady, needsPlaylistRefresh;
	private boolean blinkOn = false;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private int lastRotation = -1;
	/**
	 * Tints for the control icons and text. applyThemeColors overwrites both values from the
	 * toolbar theme or the swatch colour before they are normally seen.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * These two hold a sound request across the permission dialogs. pendingRequestCode is 1, 2 or
	 * 3 for ringtone, notification or alarm. pendingRequestType holds the track position. -1 in
	 * either field means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestCode = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	/**
	 * A single Toast is reused by showToast, so repeated mode toggles replace the message on
	 * screen instead of queueing one toast per tap.
	 */
	private Toast lastToast = null;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * The playlist name is combined into the expander key and the default asset folder
	 * "Audio282822/" + playlistName. The two filenames are passed to the playlist manager and to
	 * the cache service.
	 */
	private static final String playlistName = "playlist_768762_703316_282822";
	private static final String playlistFilename = "Audio282822_playlist.json";
	private static final String cacheFilename = "Audio282822_cache.dat";
	private SeekBar seekBar;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Holds the URI whose metadata fetch last failed. It is written from fetch callbacks, which is
	 * why the field is volatile. isHtmlChanged compares against it so the same failing stream is
	 * not fetched again.
	 */
	volatile String lastBadHtml;
	private CacheStatusTask cacheCheckTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSession cacheServiceBinding;
	/**
	 * On connect, the activity takes the service instance out of the binder and reconciles its
	 * playlist with the service's. If the service has none, it receives ours. If the two are the
	 * same, ours is replaced by the service's instance so that both screens share one cursor.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// updateSeekBar needs audioService already set, so it runs only after the assignment
			// above.
			updateSeekBar();
			// A paused service starts the blinking elapsed-time display straight away, because no
			// STATE_CHANGED broadcast will arrive to trigger it.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// The local `playlist` declared inside this block shadows the field, so the field is
			// reached as Audio282822.this.playlist. In this block, `playlist` is the service's
			// copy.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio282822.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (Audio282822.this.playlist.isSameAs(playlist)) {
					Audio282822.this.playlist = playlist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// needsPlaylistRefresh asks for track 0 to start once the service exists. The flag
				// is cleared after playTrack so the request runs at most once.
				if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}
			// The indicators come from preferences rather than from the service, so they show the
			// user's last choice even if the service holds other modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Binding the cache service immediately queues the load of this screen's cache file. On
	 * disconnect both the bound flag and the session reference are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.queueLoad(cacheFilename);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceBinding = null;
		}
	};
	/**
	 * Background pass over the playlist that brings the cache service's per-track state into line
	 * with reality. It clears download flags whose files are gone, queues auto-downloads, and
	 * marks the playing track as streaming, playing or paused. host must be set before execute. A
	 * true result makes onPostExecute redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio282822 host;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			if (host.playlist != null && host.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null) {
					// The playing or paused states are assigned only when the service's playlist
					// is this one. Otherwise a placeholder item stands in for the current track so
					// that no item matches it.
					boolean isPlaylistPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (host.cacheService.hasItem(uri)) {
								CacheItem cacheItem = host.cacheService.getItem(uri);
								// Drop the cached flag unless caching is on and the file is still there.
								if (cacheItem.downloaded && !(cachingEnabled && host.isCachedFileAvailable(uri))) {
									host.cacheService.setDownloaded(uri, false);
									dirty = true;
								}
								// A QUEUED track starts downloading only when auto-download is on
								// and the item is downloadable and not a live stream. A stale
								// PLAYING or STREAMING mark on any track other than the service's
								// current one is reset to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										host.cacheService.download(audioItem.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaylistPlaying || !isCurrentItem) {
										host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track is marked in every pass, even if it has no cache
							// entry yet. For example, the current track while the service streams
							// becomes STREAMING and sets dirty.
							if (isPlaylistPlaying && isCurrentItem) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (host.audioService.isPaused()) {
									host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (host.cacheService.hasItem(uri)) {
								CacheItem cacheItem = host.cacheService.getItem(uri);
								if (cacheItem.downloaded && !(cachingEnabled && host.isCachedFileAvailable(uri))) {
									host.cacheService.setDownloaded(uri, false);
									dirty = true;
								}
							}
						}
					}
				}
			}
			// The flag is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(dirty);
		}
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task does not touch the adapter. A clean pass (false) skips the redraw.
			Boolean dirty = (Boolean) result;
			if (!isCancelled()) {
				if (dirty && host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. stopBlink stops the
	 * timer and forces the view visible again so it cannot stay hidden.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(TextView.VISIBLE);
				} else {
					currentTimeView.setVisibility(TextView.INVISIBLE);
				}
				// Flips blinkOn after the visibility change, so the next tick takes the other
				// branch.
				blinkOn = !blinkOn ? true : false;
			}
		}
	});
	/**
	 * Polls the service once a second and reposts itself only while isPlaying reports true. A
	 * pause or stop therefore ends the loop without any explicit cancel.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				// A position of -1 is still passed to the seek bar, but the label shows "0:00"
				// instead of a formatted time.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};
	/**
	 * Builds the share text for one item. The title is followed by whichever of artist, album and
	 * year are present, in parentheses, and then the URI if it is shareable. For example, title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An empty title falls back
	 * to the URI alone, and a null item to "". The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String s;
		if (audioItem != null) {
			s = audioItem.title;
			if (s != null && s.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					s += " (";
					if (haveArtist) {
						s += artist;
						if (haveAlbum) {
							s += ", " + album;
						}
						if (haveYear) {
							s += ", " + year;
						}
					} else if (haveAlbum) {
						s += album;
						if (haveYear) {
							s += ", " + year;
						}
					} else if (haveYear) {
						s += year;
					}
					s += ")";
				}
				// The URI is appended with one space of separation. s is never empty at this
				// point, because this branch needs a non-empty title.
				if (audioItem.hasShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					s = audioItem.uri;
				} else {
					s = "";
				}
			}
		} else {
			s = "";
		}
		return getString(R.string.listening_to, s);
	}
	/**
	 * Returns "audio_event". Its callers discard the value.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	/**
	 * Refreshes both indicators from the stored preferences.
	 */
	private void updateIndicatorsFromPlayer() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		updateShuffleIndicator(mode);
		Playlist.RepeatMode repeat = loadRepeatMode();
		updateRepeatIndicator(repeat);
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache updates need no handling here.
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 match the ringtone, notification and alarm groups of the
		// context menu. pendingRequestType holds the track position set by
		// checkPermissionAndSetSound. A denial or an empty result array does nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, granted or not, including codes this
		// screen did not issue.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 returns from the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted, the stored request
		// continues into the storage-permission step. Otherwise it is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						checkPermissionAndSetSound(pendingRequestCode, pendingRequestType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
			}
		}
		// The superclass receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	/**
	 * Reads the repeat mode from the shared "AudioActivity" preferences and defaults to OFF.
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name. The
	 * playlist, service or OFF fallback is reached only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			repeat = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * name, and shows text as a toast when it is non-empty. The menu callers pass null so that no
	 * toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				// commit writes synchronously, so a loadRepeatMode right after this call already
				// sees the new value.
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	/**
	 * OFF and unknown modes tint the repeat icon with accentColor. ALL_TRACKS ends up with
	 * primaryColor, and ONE_TRACK swaps to the repeat-one icon tinted with primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * Same lookup as loadRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL. An
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			mode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Turning shuffle on reorders the local playlist at once. Turning it off only changes the mode
	 * field; what that does to the order is up to Playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when hasSameOrder does not report it as the
			// same as ours, which was already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
				svcPlaylist.shuffle();
			}
		}
		// The shuffle state is stored under the key "PLAYLIST_MODE", which loadShuffleMode reads
		// back.
		updateShuffleIndicator(mode);
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	/**
	 * SHUFFLE only retints the current icon with primaryColor. The other modes reset the icon to
	 * the shuffle drawable and tint it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * this activity's own preferences. refreshList scrolls back to the stored row later.
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
	 * stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1) {
				i = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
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
	 * Asks the playlist manager service to load the saved playlist file. maxAge is passed in
	 * milliseconds as the extra name says, and the manager answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.action.LOAD", null, this, Audio282822_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Builds an empty playlist carrying the stored modes and this class's name, and places it in
	 * the manager's static slot before the service starts. The intent carries only the
	 * resource-array ids, so the manager reads the track data itself.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282822_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio282822/" + playlistName;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Audio282822_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282822_track_files);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282822_track_titles);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282822_track_descriptions);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282822_track_types);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", playlistFilename);
		// With SAVE_AFTER_EXPANDING set, the manager saves the result itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh animation, or defers it if the menu item does not exist yet. The
		// PLAYLIST_EXPANDED broadcast and the ERROR_EXPANDING error stop it.
		startRefreshAnimation();
	}
	/**
	 * The playlist travels through the manager's static slot rather than the intent, so the slot
	 * has to be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.action.SAVE", null, this, Audio282822_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio282822_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Creates the adapter on first use and rebinds it on later calls, then scrolls back to the row
	 * stored by savePlaybackState, defaulting to row 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282822);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist. Either way the request is then cleared.
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}
	/**
	 * True only when the service is bound and its playlist isSameAs ours. Every service-driven UI
	 * update is gated on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Settings.System.canWrite exists from API 23. On earlier releases the write-settings
	 * permission is treated as already held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Checks that the cache service's file path for the URI exists on disk. It returns false
	 * without a cache service or with a null or empty URI.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	/**
	 * Pause is shown only when playing is true and the service plays our playlist. In every other
	 * case play is visible and pause is gone. The buttons are looked up lazily and cached in the
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}
	int appLabelId = -1;
	boolean retainedInstance;
	/**
	 * Inflates the music controls, wires the buttons and the list, restores dialog and title
	 * state, then obtains a playlist. If the manager is idle, an expandable playlist is loaded
	 * through it and a plain one is built straight from resources. If the manager is busy, its
	 * broadcast will deliver the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio282822_activity_title);
		// The stub inflates the music_controls layout. setInflatedId(-1) leaves the inflated view
		// with its own id; onToolbarSwatchReady later looks that view up by R.id.music_controls.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler. It is dereferenced here without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = ColorUtils.getAppNameResId(this);
		}
		boolean haveInstanceState = false;
		// haveInstanceState is true only when a track-info dialog was open or a lookup was
		// pending. It decides the maxAge below, not whether any state existed. The key
		// "LastBad7Html" must match the one used in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			haveInstanceState = showingTrackInfo || pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// needsPlaylistRefresh starts every creation as false.
		needsPlaylistRefresh = false;
		if (!Audio282822_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282822_track_types, R.array.Audio282822_track_files);
			if (playlistExpandable) {
				refreshActionReady = true;
				long maxAge;
				// When restoring an open track-info dialog or pending lookup, the load gets maxAge
				// 0. Otherwise it gets 86400000 ms, which is 24 hours.
				if (showingTrackInfo || haveInstanceState) {
					maxAge = 0L;
				} else {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the list fills without any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio282822/" + playlistName;
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio282822_track_files, R.array.Audio282822_track_titles, R.array.Audio282822_track_descriptions, R.array.Audio282822_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = loadShuffleMode();
				loadedExpander.repeatMode = loadRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			// A fresh start while the manager is busy still needs playlistExpandable. A recreated
			// activity already restored it and refreshActionReady from the Bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio282822_track_types, R.array.Audio282822_track_files);
				refreshActionReady = playlistExpandable;
			}
			if (Audio282822_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, mainLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the primary colour from the toolbar theme. The swatch
		// callback may repaint later with a real colour.
		applyThemeColors(-1);
	}
	private static final String PLAYER_TYPE_EXTRA = "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE";
	private static final String TRACK_INDEX_EXTRA = "com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX";
	/**
	 * Play hands our playlist to the service and sends its play action with the playlist's current
	 * index. If the service is bound but playing another list, the prev and next buttons only move
	 * our local cursor and redraw the rows. Shuffle toggles between the two modes, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist sends index 0. setPlaylist has already received that null
					// playlist.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
					intent.putExtra(PLAYER_TYPE_EXTRA, 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282822_activity_title);
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		// "material" is the key passed to the shared checker.
		return navigationChecker.isReachable(this, "material");
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleBackgroundColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsView = findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleBackgroundColor);
	}
	/**
	 * color == -1 takes the primary colour from the toolbar theme's primary text colour. If that
	 * theme is missing, the previous value stays. The accent colour starts equal to the primary
	 * and is replaced by the theme's secondary text colour when the theme exists.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	/**
	 * Empty or null text shows nothing. Otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (lastToast == null) {
				lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (lastToast != null) {
				lastToast.setText(text);
				lastToast.show();
			}
		}
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			}
			case 3: {
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled unless showingTrackInfo is set and the view exists, so a dialog
			// prepared at any other time keeps its old contents.
			final View view = trackInfoView;
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = view.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = view.findViewById(R.id.artist_heading);
				View line = view.findViewById(R.id.artist_line);
				textView = view.findViewById(R.id.artist_text);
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
				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				textView = view.findViewById(R.id.album_text);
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
				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				textView = view.findViewById(R.id.year_text);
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
				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				textView = view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				textView = view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted because the ScrollView cannot scroll to
						// trackInfoScrollY until it has laid out the new text. This restores the
						// position saved on rotation.
						final ScrollView scrollView = view.findViewById(R.id.scrollview);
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
		} else if (id == 3) {
			// A null pending item means the spinner was recreated with nothing to fetch. Its
			// removal is posted so it runs after this prepare call returns.
			if (pendingInfoItem != null) {
				final AudioItem audioItem = pendingInfoItem;
				if (audioItem.type.isLiveStream()) {
					// A live stream whose URI last failed skips the network fetch and shows empty
					// metadata. For example, after a failure lastBadHtml equals the URI,
					// isHtmlChanged returns false, and the else branch runs.
					if (isHtmlChanged(audioItem.uri)) {
						pendingInfoItem = audioItem;
						MetadataFetchTask.LoadCallback infoResultsHandler = new MetadataFetchTask.LoadCallback() {
							@Override
							public void onResult(ShoutcastInfo metadata) {
								// Only real metadata clears the failure mark. A null or empty
								// result leaves it set.
								if (metadata != null && metadata != ShoutcastInfo.empty()) {
									lastBadHtml = null;
								}
								showTrackInfo(audioItem, metadata);
							}
							@Override
							public void onError(String text, int code) {
								lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, ShoutcastInfo.empty());
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(infoResultsHandler);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingInfoItem = audioItem;
					TrackInfoCallback infoResultsHandler = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							// The tag callback finishes the lookup in place. It fills the base
							// fields with no stream metadata, then overlays artist, album and year
							// when tags were found, and opens dialog 2 scrolled to the top.
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
							fillTrackInfo(audioItem, null);
							if (metadata != null) {
								trackInfoArtist = metadata.artist;
								trackInfoAlbum = metadata.album;
								trackInfoYear = metadata.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
						public void trackInfoFailed(AudioItem track, Exception e) {
							showTrackInfo(audioItem, null);
						}
					};
					// Bundled tracks are read from the APK assets through a file descriptor. Any
					// other URI goes to RemoteInfoTask.
					if (audioItem.isAsset()) {
						AssetInfoTask assetTagsTask = new AssetInfoTask(infoResultsHandler);
						infoTask = assetTagsTask;
						try {
							String assetPath = audioItem.uri;
							// The asset path is the playlist folder, or "Audio282822/" +
							// playlistName without a playlist, followed by "/" and the item's URI.
							// A null or empty folder leaves the URI as the path.
							String folderName = playlist != null ? playlist.folder : "Audio282822/" + playlistName;
							if (folderName != null && !"".equals(folderName)) {
								assetPath = folderName + "/" + assetPath;
							}
							AssetFileDescriptor assetHandle = getAssets().openFd(assetPath);
							assetTagsTask.execute(new AssetFileDescriptor[]{assetHandle});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask tagsTask = new RemoteInfoTask(infoResultsHandler);
						infoTask = tagsTask;
						tagsTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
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
		if (refreshActionReady) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && canSetRingtone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the track position set in onCreateTrackContextMenu. -1 is passed to the
		// superclass untouched.
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case 4: {
					Intent shareIntent = null;
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								// Falls back to a listening_to message with the app name when the
								// built text is empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Each sound group first makes sure the app may write system settings. Without
				// that it asks via the settings screen and resumes in onActivityResult. With it,
				// it goes on to the storage-permission check.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, pos);
						} else {
							checkPermissionAndSetSound(1, pos);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, pos);
						} else {
							checkPermissionAndSetSound(2, pos);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, pos);
						} else {
							checkPermissionAndSetSound(3, pos);
						}
					}
					break;
				}
				// The info dialog is started by storing the item and showing the spinner dialog.
				// onPrepareDialog picks the item up and starts the lookup.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Groups 11 and 12 start a cache download, with and without auto-play. Without a
				// bound cache service, the same request goes to AudioCacheService as a DOWNLOAD
				// intent. Live streams and non-downloadable items are skipped.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling a download needs the bound cache service. Without one this does
				// nothing.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause (16) and stop (17) act only when the tapped row is the current track of
				// the playlist the service is playing. For any other row they do nothing.
				case 16: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// Rewind seeks the service to 0 and clears the stored progress when the row is the
				// one playing. For any other row it only clears the stored progress, which
				// requires the cache service. The list is redrawn only if something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String uri = playlist.getUri(pos);
								cacheService.setProgress(uri, 0);
							}
							changed = true;
						} else if (cacheService != null) {
							String uri = playlist.getUri(pos);
							cacheService.setProgress(uri, 0);
							changed = true;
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
				// Without a bound cache service, the delete goes to AudioCacheService as a DELETE
				// intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				shuffleItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = loadRepeatMode();
				int menuItemId;
				switch (repeat) {
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
				}
				repeatItem = repeatMenu.findItem(menuItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the superclass also sees these item ids.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// The repeat entries change nothing while no playlist is loaded, and then fall through
			// to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Saves the scroll position and current track first, so that refreshList can restore
			// them once the expanded playlist arrives.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// While the service has a track, the text comes from its now-playing text plus the
			// shareable URI. The placeholder no_track text is not shared. Otherwise the text is
			// built from the local playlist's current item. The app-name message is the last
			// fallback.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// updateSeekBar runs here too. Before the service connects it only finds the seek bar and
		// disables it.
		updateSeekBar();
	}
	/**
	 * Ignores every service broadcast unless the service is playing this screen's playlist, so
	 * another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
						// Preparing shows the new title and the pause button, and resets the bar
						// and the time to zero before the duration is known.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlink();
							break;
						}
						// Stopping blanks the title unless it already reads no_track.
						case Stopped: {
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
					}
					// Redraws the rows after every state change so the row markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no handling here.
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String tempText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					if (tempText == null || tempText.length() == 0) {
						tempText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						tempText = "";
					}
					setTrackTitle(tempText);
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					String errorStr = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if (errorStr != null) {
						setTrackTitle(errorStr);
					}
				}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkRunner.stop();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio282822_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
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
		// Clearing trackTitleView makes the next updateSeekBar write the service's now-playing
		// text again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * pos is a playlist index and which is a RingtoneManager type. Setting a sound needs mounted
	 * external storage and a valid, non-live item. The plain ringtone type also needs
	 * canSetRingtone; notification and alarm do not. The work goes to SetRingtoneService together
	 * with the playlist folder.
	 */
	private void setAsSound(int pos, int which) {
		boolean canWriteExternal = "mounted".equals(Environment.getExternalStorageState());
		if (canWriteExternal) {
			AudioItem audioItem;
			if (playlist != null) {
				audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
					} else if (canSetRingtone() || which != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", which);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The view is looked up on first use and cached. Missing views are ignored.
	 */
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
	 * statusText is updated even when the title view is missing, so the saved state still carries
	 * the text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	/**
	 * Does nothing until currentTimeView has been looked up. Once it exists, it stops the timer
	 * and leaves the time visible.
	 */
	private void stopBlink() {
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}
	private void startBlink() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}
	/**
	 * Without the refresh menu item, only refreshAnimating is set. onCreateOptionsMenu sees the
	 * flag and calls back here once the item exists. With the item, the action view is expanded
	 * and the flag cleared.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	/**
	 * Collapses the action view if the item exists and always clears the deferred flag, so an
	 * animation requested before the menu existed is also cancelled.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	// The track-info helpers' view and layout steps: onPrepareDialog fills the dialog from the
	// trackInfo fields.
	void updateTrackInfoViews() {
	}
	void refreshTrackInfoLayout() {
	}
	/**
	 * Also looks the seek bar up, because onStop drops the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Looks the seek bar up again on every call. It is disabled unless the service plays our
	 * playlist. Otherwise its maximum, position and time labels are loaded from the service, a
	 * duration or position of -1 shows as "0:00", and the one-second progress poll starts if the
	 * service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only while trackTitleView is null. playTrack and onStop
					// null it on purpose so this refreshes the title.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays our playlist. The elapsed label
				// follows the thumb whenever the service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio282822_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/**
	 * Returns false only when TelephonyManager reports PHONE_TYPE_NONE. A missing TelephonyManager
	 * counts as able.
	 */
	private boolean canSetRingtone() {
		boolean success = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				success = false;
			}
		}
		return success;
	}
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED take the new playlist from the
	 * manager's static slot and apply the stored modes, sync it with the service and refresh the
	 * list. NOT_LOADED starts an expansion instead. The expansion-error status stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistStarted is computed before the field is replaced, so it compares the
				// service's list with the old local playlist. It is true when the service has no
				// list or was playing ours.
				boolean playlistStarted = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio282822_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateIndicatorsFromPlayer();
					// A loaded playlist is saved again at once with the user's stored modes
					// attached.
					savePlaylist();
					if (playlistStarted) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays, and the result
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistStarted = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio282822_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateIndicatorsFromPlayer();
					if (playlistStarted) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the slot held no playlist.
				stopRefreshAnimation();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.mivatra.sdfawertasdafasd.Audio282822.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusValue = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if (playlistStatusValue != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Statuses
					// other than ERROR_EXPANDING are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
						}
					}
				}
			}
		}
	}
	/**
	 * Hands newPlaylist to the service, carrying over its playback state and track position. If
	 * the service's list neither matches the old local playlist nor isSameAs the new one, the
	 * method returns without touching the service. With no service playlist at all, the new list
	 * is set without these checks.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				boolean isSamePlaylist = svcPlaylist.matches(this.playlist);
				if (!isSamePlaylist) {
					// Here the service's list differs from the old local playlist but isSameAs the
					// new one, so the current track is looked up in the new list.
					boolean isinitialized = svcPlaylist.isSameAs(newPlaylist);
					if (!isinitialized) {
						return;
					}
					int trackIndex = svcPlaylist.getCurrentIndex();
					int newTrackIndex;
					// The service's own index is trusted only if its item is the service's current
					// item. Otherwise the current item is searched in the new list, first as an
					// item and then by URI. An index of -1 leaves the new list's cursor unchanged.
					if (trackIndex != -1 && AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						newTrackIndex = trackIndex;
					} else {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newTrackIndex = newPlaylist.indexOf(currentTrack);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Moves the local cursor, then asks the service to play that index, passing the playlist
	 * itself. If the service is not bound, the same intent is used to bind. If it is bound, the
	 * seek bar is refreshed straight away.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The item is read through the adapter. Without an adapter or an item at that position,
		// nothing is sent to the service.
		AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(TRACK_INDEX_EXTRA, position);
				startService(intent);
				// Nulling the view makes the next updateSeekBar rewrite the title with the new
				// track's text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	/**
	 * Stores the request and position, then checks WRITE_EXTERNAL_STORAGE. With the permission
	 * held, the sound is set at once and the pending request is cleared. Without it, a rationale
	 * dialog or the system prompt is shown first, and onRequestPermissionsResult finishes the job
	 * using the stored position.
	 */
	private void checkPermissionAndSetSound(int request, final int pos) {
		pendingRequestCode = request;
		pendingRequestType = pos;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio282822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									}
									default: {
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						}
				);
			} else {
				// The request code carries the sound kind, so onRequestPermissionsResult knows
				// which type to set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		} else {
			// pendingRequestType holds the position just stored above.
			switch (request) {
				case 1: {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	/**
	 * OK and Cancel share one click listener, and the listener tells them apart by the which
	 * value. Dismissing the dialog any other way calls doCancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener doClick, DialogInterface.OnCancelListener doCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, doClick).setNegativeButton(android.R.string.cancel, doClick).setOnCancelListener(doCancel).create().show();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's ScrollView only while it is showing, so
		// a stale value from an earlier dialog is not saved under the key.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshActionReady);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	private View trackInfoView;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Ends a lookup with the given metadata, or null or empty when there is none. The task and the
	 * pending item are cleared at once, and the dialog swap is posted so it runs on the handler's
	 * thread after the current callback.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(audioItem.uri);
				}
			});
		}
	}
	/**
	 * Stores the pending request, then offers to open the system settings screen for this package.
	 * Code 50 brings the result back to onActivityResult. Declining or cancelling clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(int request, final int pos) {
		pendingRequestCode = request;
		pendingRequestType = pos;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
		);
	}
	/**
	 * Fills the fields that onPrepareDialog shows. Real metadata adds the stream's song title
	 * below the track title after two line separators, e.g. "Station", a blank line, then "Song".
	 * A status of 0 reads as offline and anything else as online. Artist, album and year are
	 * always cleared; only the tag lookup's callback fills them in afterwards.
	 */
	private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo metadata) {
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title + lineSep + lineSep + metadata.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			trackInfoShoutcast = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}
	/**
	 * Returns true for a non-null URI that differs from the last failing one. For example, with
	 * lastBadHtml null every non-null URI returns true.
	 */
	private boolean isHtmlChanged(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
}
