/*
 * Shows one playlist of audio tracks and drives a bound AudioService with start-service intents.
 * Broadcasts from that service keep the seek bar, time labels, title, play/pause buttons and the
 * shuffle and repeat indicators up to date. The playlist is either built at once from resource
 * arrays or loaded and expanded by the Audio282832_PlaylistManager service, which hands the result
 * back through a static slot and a broadcast caught by PlaylistManagerReceiver. The service
 * binding and all three receivers are set up in onStart and released in onStop, so the two
 * callbacks must stay paired. Shuffle and repeat modes are stored in a named preferences file,
 * while the list scroll position and playback state go to the activity's own preferences. A
 * per-track context menu offers track info (fetched by background tasks and shown in a dialog),
 * ringtone, notification or alarm sound after permission checks, sharing, and cache actions.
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

/**
 * Listens to the control buttons through onClick, and to playlist row taps and row context-menu
 * creation through the two PlaylistAdapter callbacks.
 */
public class Audio282832 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * fixed id "material".
	 */
	private static final AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	private static boolean defaultEnabled = true;
	/**
	 * -1 means not resolved yet; onCreate fills it from ColorUtils.getAppNameResId, and the share
	 * actions later pass it to ColorUtils.getAppName for their fallback text.
	 */
	int defaultAccentColor = -1;
	/**
	 * Mirrors the text last given to setTrackTitle; it is saved in instance state, and the Stopped
	 * and now-playing handlers compare it against the no_track string.
	 */
	private String statusText;
	private int swatchColor;
	
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live in a separate
	 * number space from the permission request codes below, so the equal values do not clash.
	 */
	private static final int IDD_TRACK_INFO = 2;
	private static final int IDD_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request codes 1 to 3 are also stored in pendingRequestCode and mapped back to a
	 * RingtoneManager type in saveWithPermission and onRequestPermissionsResult; 50 is only the
	 * activity-result code for the write-settings screen.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means no request is waiting. pendingRingtoneType holds the playlist index of the chosen
	 * track, not a RingtoneManager type, and both values must survive a trip to the system
	 * permission UI.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Context menu group ids; onCreateTrackContextMenu uses the playlist index as the item id, and
	 * onContextItemSelected chooses the action by group.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_NOW = 14;
	private static final int MENU_GROUP_PLAY_NEXT = 15;
	private static final int MENU_GROUP_PAUSE_MARK = 16;
	private static final int MENU_GROUP_STOP_MARK = 17;
	private static final int MENU_GROUP_REWIND_TO_START = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
	
	/**
	 * Set only from cacheServiceConnection; the context menu and CacheSyncTask check it for null
	 * and, where possible, fall back to intents sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	
	/**
	 * On connect, takes the service object held by the binder, marks it bound and queues a load of
	 * FILE_NAME_CACHE; on disconnect, clears the flag and pendingLoader but keeps the service
	 * reference.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueLoad(FILE_NAME_CACHE);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	
	/**
	 * Null means not registered. onStart registers each one only while it is null, and onStop
	 * unregisters and nulls it, so the receivers are never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private AudioService audioService;
	/**
	 * Cancelled and dropped in onStop so that background cache work does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * When true, the first track is started once, either on service connection or in
	 * refreshAdapter, and the flag is then cleared; onCreate resets it to false.
	 */
	private boolean reloadPlaylistOnConnect;
	
	/**
	 * On connect, stores the service, marks it bound and refreshes the seek bar, then restarts the
	 * pause blink if needed. It then reconciles playlists: if the service already holds a
	 * non-empty playlist that isSameAs ours, it adopts the service's instance; otherwise it hands
	 * ours over. Auto-play is turned off in both cases, so linking the two does not start
	 * playback.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
						// Adopting the service's own object means that current index and playback
						// state changes made by the service are seen directly by the list and the
						// controls.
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
						// The service has no playlist or an empty one, so it is given this
						// activity's playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					
					if (reloadPlaylistOnConnect) {
						playTrackAt(0);
						reloadPlaylistOnConnect = false;
					}
				}
			}
			
			// Shuffle and repeat indicators are drawn from the persisted preferences, not from the
			// playlist.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Alpha 0xdf is 223 of 255, about 87 percent opaque white. These defaults hold until
	 * applyThemeColors derives real colors from the toolbar theme or the palette accent.
	 */
	private int toolbarColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	
	/**
	 * serviceBindPending is set when bindService is issued, so onStart does not bind a second time
	 * before the connection callback arrives; onStop clears both flags only after a successful
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * All start true here; onCreateTrackContextMenu reads them to decide which entries to add, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Flipped on every blink tick, so consecutive runs alternate between hiding and showing the
	 * current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Vertical scroll of the track info dialog; saved in onSaveInstanceState and reapplied by a
	 * post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Filled just before showDialog(IDD_TRACK_INFO) and read back by onPrepareDialog; all six are
	 * saved in instance state so a recreated dialog can show the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private View trackInfoView;
	/**
	 * The track whose info is being fetched; non-null while the progress dialog is up, and stored
	 * as a parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed; isHtmlChanged compares against it
	 * to avoid fetching that stream again, and volatile makes the write visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should show content; the dialog's OK and cancel handlers
	 * set it false.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the playlist comes from Audio282832_PlaylistManager rather than straight from
	 * resources; it controls saving in onStop and reconciliation in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a configuration-change retain starts and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Present only while the options menu has a refresh entry. progressWhenReady records that the
	 * refresh spinner was requested before the menu existed, so onCreateOptionsMenu can expand it
	 * later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	
	private CacheSession pendingLoader;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private Playlist playlist;
	/**
	 * Replaced in onStart by the user's default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused toast, so quick repeated messages replace each other instead of queuing.
	 */
	private Toast toast = null;
	
	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Starting with blinkVisible false, the first run hides the text and sets the flag
				// true, and the second shows it again.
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
	 * Moves the seek bar and time label to the service position, then reschedules itself every
	 * 1000 ms only while the service reports playing, so the chain ends on its own when playback
	 * stops and updateSeekBar must restart it. A position of -1 is passed straight to the SeekBar,
	 * which clamps it to its minimum, while the label shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
					
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Builds share text as title, optional "(artist, album, year)" and shareable uri. For example,
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A track with no
	 * title falls back to its uri alone, and a null item gives an empty string, which is still
	 * wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				trackDescription = item.title;
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty, and commas appear only between the parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					String info = " (";
					
					if (hasArtist) {
						info += artist;
						
						if (hasAlbum) {
							info += ", " + album;
						}
						
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasAlbum) {
						info += album;
						
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					
					info += ")";
					trackDescription += info;
				}
				
				// The uri is appended only for items that report a shareable uri, with a space
				// added first when text already exists.
				if (item.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}
		
		String description = getString(R.string.listening_to, trackDescription);
		return description;
	}
	
	/**
	 * Records the request code and track index, then checks WRITE_EXTERNAL_STORAGE. If it is
	 * granted, the ringtone is set right away. If not, it asks directly, or first shows an
	 * explanation when the system says a rationale is due. The result of an asked request arrives
	 * in onRequestPermissionsResult.
	 */
	private void saveWithPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int grantResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
		if (grantResult != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			} else {
				String message = getString(R.string.file_save_permission_request);
				
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								// The request is repeated with pendingRequestCode, so the matching
								// case in onRequestPermissionsResult can find the type and the
								// stored track index.
								case DialogInterface.BUTTON_POSITIVE:
									String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
									String[] permissions = new String[] {
										permission
									};
									ActivityCompat.requestPermissions(Audio282832.this, permissions, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
		} else {
			// Maps each request code to its RingtoneManager type, for example
			// REQUEST_NOTIFICATION_PERMISSION (2) to TYPE_NOTIFICATION.
			switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// Nothing is left waiting, so the pending pair is reset at once.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given maximum
	 * age; onCreate and onRestart pass 86,400,000 ms (24 hours) or 0. The outcome arrives later as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.LOAD", null, this, Audio282832_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282832_playlist.json");
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Always returns "audio_event", built from the lowercased type name.
	 */
	private static String getEventName() {
		String activityType = "Audio";
		String eventName = activityType.toLowerCase() + "_event";
		return eventName;
	}
	
	/**
	 * Gives the display name used in error toasts; any type other than the three RingtoneManager
	 * constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = "";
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
	 * statusText is updated even when no title view exists. The view is looked up lazily and
	 * cached, and playTrackAt and onStop null the cache so the next call looks it up again.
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
	
	/**
	 * Same lazy lookup and cache as the title view; the blink runnable and the service receiver
	 * also rely on this cached field.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * The playlist travels through the manager's static slot, not the intent, so it must be set
	 * before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.SAVE", null, this, Audio282832_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282832_playlist.json");
		Audio282832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Sets the playlist's current index, then gets the row item from the adapter. Only when both
	 * that item and the service exist does it hand the playlist over and send a play intent
	 * carrying TRACK_INDEX. If the service is not yet bound, the same intent is also used to bind,
	 * and the seek bar refresh then comes from the connection callback.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
			startService(intent);
			// updateSeekBar resets the title only while this cache is null, so clearing it lets
			// the new track's now-playing text show.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				int flags = Context.BIND_AUTO_CREATE;
				bindService(intent, serviceConnection, flags);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the row index saved by savePlaybackState. Finally, when a reload was requested, it starts
	 * track 0 if the service is stopped, or paused on a different playlist, and clears the
	 * request.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282832));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The literal "listIndex" must stay equal to KEY_LIST_INDEX, which
				// savePlaybackState writes into the same activity preferences.
				int index = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			if (reloadPlaylistOnConnect && (playlist != null) && (audioService != null)) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrackAt(0);
				}
				reloadPlaylistOnConnect = false;
			}
		}
	}
	
	/**
	 * Named preferences file holding the shuffle and repeat modes. The list index, player state
	 * and current track keys go to getPreferences, the activity's own file, instead.
	 */
	private static final String PREFS_SETTINGS = "com.mivatra.sdfawertasdafasd.AudioActivity";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Instance-state keys used by onCreate and onSaveInstanceState; the stored name stays as
	 * written so saved bundles still match.
	 */
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Cache state file name that cacheServiceConnection asks the cache service to load.
	 */
	private static final String FILE_NAME_CACHE = "Audio282832_cache.dat";
	
	/**
	 * Reads the stored name with OFF as default and converts it with valueOf, which throws on a
	 * name that is not a RepeatMode constant. The fallback chain to playlist, service and OFF runs
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_SETTINGS, 0);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_SETTINGS, 0);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row, with -1 (no row fully visible, for example an empty
	 * list) saved as 0. Playback state and current index are stored only when a playlist exists,
	 * and commit writes synchronously before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (itemIndex == -1) {
				itemIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, itemIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The playlists are compared with isSameAs, not by identity. The result is false while no
	 * service is bound.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}
		return isPlaying;
	}
	
	/**
	 * From API 23 the app needs the user-granted write-settings access; below that it is granted
	 * at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE marks a
	 * device without a phone radio, which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = true;
			}
		} else {
			hasTelephony = true;
		}
		return hasTelephony;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady, and
	 * onCreateOptionsMenu expands the item once it exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}
	
	// The track-info helpers call these around filling the fields; onPrepareDialog shows them.
	void updateTrackInfoViews() {
	}
	
	void prepareTrackInfoDialog() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio282832_activity_title);
		
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, so later lookups such
			// as R.id.music_controls and the button ids still find it.
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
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
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultAccentColor == -1) {
			defaultAccentColor = ColorUtils.getAppNameResId(this);
		}
		
		boolean loadingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A restored fetch or open info dialog counts as loading info, which makes the
			// playlist load below use a zero age.
			loadingInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		
		reloadPlaylistOnConnect = false;
		// Start a load only when the manager is not already loading; a load already under way
		// reports through PlaylistManagerReceiver.
		if (!Audio282832_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282832_track_types, R.array.Audio282832_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms; 0 is used instead while track info is
				// being restored.
				long delay = ((showingTrackInfo == false) && (loadingInfo == false)) ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(delay);
			} else {
				// Non-expandable playlists are built directly from the four resource arrays with
				// the saved modes, so no broadcast round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String playlistId = "Audio282832/playlist_768762_703316_282832";
				expander.key = playlistId;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio282832_track_files, R.array.Audio282832_track_titles,
				                                  R.array.Audio282832_track_descriptions, R.array.Audio282832_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// On first creation during a load, only the flags are derived; a recreated activity
			// already restored them from the bundle.
			if (savedInstanceState == null) {
				boolean indefinitePlaylist = Playlist.isExpandable(this, R.array.Audio282832_track_types, R.array.Audio282832_track_files);
				playlistExpandable = indefinitePlaylist;
				needRefreshAction = indefinitePlaylist;
			}
			
			if (Audio282832_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Volume keys then adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks for colors derived from the toolbar theme instead of a palette accent.
		applyThemeColors(-1);
	}
	
	private int displayRotation = -1;
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent bindIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
			int flags = Context.BIND_AUTO_CREATE;
			bindService(bindIntent, serviceConnection, flags);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio282832_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		// With the seek bar gone, a pending progressUpdater run finds null and stops its chain.
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object object = super.onRetainCustomNonConfigurationInstance();
		return object;
	}
	
	/**
	 * True only for a non-null url that differs from the last failed one. For example, after a
	 * failed fetch of "x", isHtmlChanged("x") is false, so onPrepareDialog shows the info without
	 * stream data instead of fetching again.
	 */
	private boolean isHtmlChanged(String url) {
		boolean changed = false;
		if (url != null) {
			changed = !url.equals(lastBadHtml);
		}
		return changed;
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
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus result = Audio282832_PlaylistManager.getSavedStatus(this);
			
			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				long delay = 24 * 60 * 60 * 1000;
				loadPlaylist(delay);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTask.stop();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int modeMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(modeMenuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				int modeMenuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				switch (repeatMode) {
				case OFF:
					modeMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeMenuId = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem modeItem = subMenu.findItem(modeMenuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		
		switch (itemId) {
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Prefers the service's now-playing text and current item uri when it has a track,
		// otherwise describes the playlist's current item. An empty result falls back to
		// "listening to" plus the app name.
		case R.id.share: {
			String trackDescription = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, title);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item1 = playlist.getCurrentItem();
				trackDescription = describeTrack(item1);
			}
			
			String shareText = (trackDescription.length() == 0)
					? getString(R.string.listening_to, ColorUtils.getAppName(this, defaultAccentColor))
					: trackDescription;
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			
			handled = true;
			break;
		}
		// handled stays false here, so super.onOptionsItemSelected also receives these items after
		// the mode is changed.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Always only shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Clears the pending fetch state, then posts the dialog work to the handler, since fetch
	 * callbacks may arrive off the UI thread. With stream info, the title gets the current song
	 * after a blank line and the stream text lists status, listeners and bitrate; artist, album
	 * and year are always blank on this path.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTrackItem = null;
		trackInfoTask = null;
		
		if (handler == null) {
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(IDD_TRACK_INFO_PROGRESS);
				
				String lineEnding = System.getProperty("line.separator");
				
				// Compared by reference with the value ShoutcastInfo.empty() returns, which stands
				// for no stream data.
				if (info != null && info != ShoutcastInfo.empty()) {
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = "";
					// A non-zero status prints the online text, zero prints offline.
					trackInfoShoutcast += (info.status != 0) ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);
					trackInfoShoutcast += lineEnding;
					trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
													info.uniqueListeners)
							+ lineEnding;
					trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding;
					trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding;
					trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(IDD_TRACK_INFO);
				isHtmlChanged(item.uri);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case IDD_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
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
		}
		case IDD_TRACK_INFO_PROGRESS: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			
			// Cancelling the progress dialog stops the running fetch and removes the dialog; with
			// no task running it does nothing.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(IDD_TRACK_INFO_PROGRESS);
					}
				}
			});
			
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == IDD_TRACK_INFO) {
			// Content is filled only while showingTrackInfo is set and the inflated view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View view = null;
				view = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeading = view;
				view = trackInfoView.findViewById(R.id.artist_line);
				View artistLine = view;
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				
				view = trackInfoView.findViewById(R.id.album_heading);
				View albumHeading = view;
				view = trackInfoView.findViewById(R.id.album_line);
				View albumLine = view;
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				
				view = trackInfoView.findViewById(R.id.year_heading);
				View yearHeading = view;
				view = trackInfoView.findViewById(R.id.year_line);
				View yearLine = view;
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeading = view;
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				View shoutcastLine = view;
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				
				view = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeading = view;
				view = trackInfoView.findViewById(R.id.description_line);
				View descriptionLine = view;
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the newly set text has been laid
							// out.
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
			}
		} else if (id == IDD_TRACK_INFO_PROGRESS) {
			// Live streams get a metadata fetch unless their uri failed last time, in which case
			// the dialog opens without stream data. Other tracks read their tags from an asset
			// file descriptor or a remote uri. With no pending item, the progress dialog is
			// removed through a post, after showDialog has finished.
			final AudioItem item = pendingTrackItem;
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isHtmlChanged(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
							
							@Override
							public void onError(String message, int code) {
								// Records the failed uri in a post, so the next info request for
								// this stream skips the fetch.
								trackInfoTask = null;
								pendingTrackItem = null;
								
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											lastBadHtml = item.uri;
											removeDialog(IDD_TRACK_INFO_PROGRESS);
										}
									});
								}
							}
						};
						
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Success clears the pending state, closes the progress dialog and
							// opens the info dialog with the fetched artist, album and year.
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(IDD_TRACK_INFO_PROGRESS);
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(IDD_TRACK_INFO);
						}
						
						@Override
						public void onError() {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(IDD_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					};
					
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String URL = item.uri;
							// Asset paths are prefixed with the playlist folder, or a fixed folder
							// when there is no playlist. For example, folder "F" and uri "a.mp3"
							// open "F/a.mp3", while an empty folder leaves the uri as is.
							String folder = playlist != null ? playlist.folder : "Audio282832/playlist_768762_703316_282832";
							
							if (folder != null && !"".equals(folder)) {
								URL = folder + "/" + URL;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(URL);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(IDD_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(IDD_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282832_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Shuffles the activity's playlist when turning shuffle on. It shuffles the service's playlist
	 * only when that order does not already equal ours, so when both hold the same object it is
	 * not shuffled twice. The mode is then persisted and an optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_SETTINGS, 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Reuses one toast; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				Toast toast = this.toast;
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color; every other mode
	 * resets the drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, persists the name,
	 * and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_SETTINGS, 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Stores a fresh playlist built with the saved modes in the manager's static slot. It then
	 * sends the resource array ids and the file name with save-after-expanding, so the manager
	 * fills and stores the playlist. The spinner stays until a PLAYLIST_EXPANDED or ERROR
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282832_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String playlistId = "Audio282832/playlist_768762_703316_282832";
		expander.key = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio282832_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282832_track_files);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282832_track_titles);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282832_track_descriptions);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282832_track_types);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282832_playlist.json");
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted with
	 * toolbarColor; OFF and anything else use inactiveIconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = false;
		
		if (position != -1) {
			int group = item.getGroupId();
			
			switch (group) {
			case MENU_GROUP_PLAY_NOW: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Starts the chosen track at once, exactly as PLAY_NOW does.
			case MENU_GROUP_PLAY_NEXT: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Pausing and stopping act only when the service is playing this playlist and the row
			// is its current track.
			case MENU_GROUP_PAUSE_MARK: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			case MENU_GROUP_STOP_MARK: {
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			// Seeks the service to 0 when the row is the current track, and resets the cached
			// progress for the row's uri when the cache service is bound. Rows are redrawn
			// whenever something changed.
			case MENU_GROUP_REWIND_TO_START:
				if ((audioService != null) && (playlist != null)) {
					boolean needAdapterUpdate = false;
					
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setProgress(uri, 0);
						}
						
						needAdapterUpdate = true;
					} else {
						if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setProgress(uri, 0);
							needAdapterUpdate = true;
						}
					}
					
					if (needAdapterUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// fetch.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						item1.type.isLiveStream();
						pendingTrackItem = item1;
						showDialog(IDD_TRACK_INFO_PROGRESS);
					}
				}
				handled = true;
				break;
			// Uses the bound cache service when there is one, otherwise sends the same request as
			// a DELETE intent.
			case MENU_GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item1.uri);
						} else {
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						// Only downloadable items that are not live streams are fetched; the third
						// argument mirrors the AUTOPLAY extra sent on the intent path.
						if (item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item1.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item1.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs the bound cache service; without it the item is handled but nothing
			// happens.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}
				handled = true;
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first; without it the system screen is
					// opened, and onActivityResult resumes with the storage permission step.
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_RINGTONE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
				}
				handled = true;
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					}
				}
				handled = true;
				break;
			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_ALARM_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
					}
				}
				handled = true;
				break;
			case MENU_GROUP_SHARE:
				// Shares describeTrack text for the row, or shows a toast when the playlist or
				// item is missing.
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String trackDescription = describeTrack(item1);
							
							String shareText = (trackDescription.length() == 0)
									? getString(R.string.listening_to, ColorUtils.getAppName(this, defaultAccentColor))
									: trackDescription;
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
				handled = true;
				break;
			}
		}
		
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist starts at index 0.
					int startIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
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
				}
			}
		}
	}
	
	/**
	 * Keeps the request and track index, explains why, and on OK opens the system write-settings
	 * screen; the pending pair stays set until onActivityResult continues or clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri must name this app's package so the settings screen
							// opens on its own toggle.
							intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					saveWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(
			String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * The pause button shows only while playing and the service plays this playlist; otherwise
	 * play shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and a ringtone is not set on a device without telephony. It
	 * then starts SetRingtoneService with the item, folder and type, and each failed check shows
	 * its own toast.
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Looks the seek bar up again on every call, since onStop clears it. It is enabled only while
	 * the service plays this playlist, and then gets the duration as max, the current position and
	 * times, and a restart of progressUpdater if playing. The title is set only while its view
	 * cache is null, and a -1 position or duration shows "0:00".
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user count. They seek only when this playlist is
						// playing, but the time label always follows the thumb.
						if (fromUser && audioService != null) {
							boolean isPlaying = isPlayingThisPlaylist();
							if (isPlaying) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicController = (LinearLayout) findViewById(R.id.music_controls);
			if (musicController != null) {
				musicController.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyThemeColors(accentColor);
	}
	
	/**
	 * -1 derives toolbarColor from the toolbar theme's primary text color, keeping the old value
	 * when the theme attribute is absent. The inactive color is the theme's secondary text color,
	 * or toolbarColor without a theme. Shuffle and repeat start dimmed, and updateShuffleIcon and
	 * updateRepeatIcon re-tint them for active modes.
	 */
	private void applyThemeColors(int readableColor) {
		if (readableColor == -1) {
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.toolbarColor = readableColor;
		}
		
		this.inactiveIconColor = this.toolbarColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarColor);
		}
		
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(toolbarColor);
		}
		
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarColor);
		}
		
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarColor);
		}
	}
	
	// Hands the freshly loaded playlist to the audio service, keeping the current track position
	private void applyPlaylistToService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist differs from `playlist` but isSameAs the new one, the
				// service's current track is found in the new playlist. The service index is used
				// if its item is still the current item, otherwise the item is searched, and then
				// its uri. For example, a current item found by uri at 5 makes 5 the new current
				// index.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A different playlist is playing, so the service is left alone.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the list
				// shows the right playing or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			// Also reached when the service had no playlist, which simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected boolean isParentReachable() {
		final String activityId = "material";
		boolean reachable = navigationChecker.isReachable(this, activityId);
		return reachable;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Checks cache entries against the playlist in the background. Downloaded entries whose file
	 * is missing are marked not downloaded. With a service, queued items are downloaded when
	 * auto-download is on, stale PLAYING or STREAMING marks are stopped, and the current track
	 * gets the service's state. The activity field must be set before execute, since
	 * doInBackground reads it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio282832 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean updateList = false;
			
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean useCacheDir = CacheSettings.isStorageAvailable();
				boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, comparing against an empty item
					// keeps every row from counting as the current track.
					AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);
							
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A file counts as present only when cache storage is
									// available and the uri is non-empty.
									boolean cachedFileExists = useCacheDir && (activity.cacheService != null)
											&& (uri != null) && (uri.length() > 0)
											&& (new File(activity.cacheService.getFilePath(uri)).exists());
									if (!cachedFileExists) {
										activity.cacheService.setDownloaded(uri, false);
										updateList = true;
									}
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								if (downloadAll && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A playing or streaming mark on anything other than the
									// service's current track is stale and is reset to STOPPED.
									if (!playlistMatch || !currentTrack) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							
							// A stopped service leaves the current track's status unchanged.
							if (playlistMatch && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updateList = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updateList = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean cachedFileExists = useCacheDir && (activity.cacheService != null)
											&& (uri != null) && (uri.length() > 0)
											&& (new File(activity.cacheService.getFilePath(uri)).exists());
									if (!cachedFileExists) {
										activity.cacheService.setDownloaded(uri, false);
										updateList = true;
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(updateList);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// After cancellation the list is not touched, because the activity may already be
			// stopping.
			if (!isCancelled()) {
				if (result) {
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes set the title,
	 * buttons, time and blinking for each state and then redraw rows. Position, now-playing text
	 * and error broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingThisPlaylist()) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
					AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
					switch (stateEnum) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							// Blinking is stopped and the time made visible only once the time
							// view has been looked up.
							if (currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							if (currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							if (currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The track title is cleared on stop unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					
					RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
					if (tempAdapter != null) {
						tempAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes no_track, while text arriving after a stop, with a real
					// title still showing, is blanked.
					if ((message != null) && (message.length() != 0)) {
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					} else {
						message = getString(R.string.no_track);
					}
					
					setTrackTitle(message);
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	/**
	 * A load or expansion adopts the manager's playlist with the persisted modes, hands it to the
	 * service, redraws and re-applies it when it matched. After a load it is also saved. A failed
	 * load triggers expansion, and an expansion result or expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the old one; a
				// service with no playlist counts as a match.
				boolean playlistMatch = (audioService != null) ?
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist freshlyLoadedPlaylist = Audio282832_PlaylistManager.getCurrentPlaylist();
				if (freshlyLoadedPlaylist != null) {
					playlist = freshlyLoadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					
					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = (audioService != null) ?
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist freshlyLoadedPlaylist = Audio282832_PlaylistManager.getCurrentPlaylist();
				if (freshlyLoadedPlaylist != null) {
					playlist = freshlyLoadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					
					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Hidden even when the manager had no playlist, so the spinner cannot stay stuck.
				hideRefreshAction();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivatra.sdfawertasdafasd.Audio282832.PlaylistManager.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if (result != null) {
					// The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	@Override
	public void onTrackSelected(int itemIndex) {
		if (itemIndex >= 0) {
			playTrackAt(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
}
