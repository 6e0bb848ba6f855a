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

public class Audio282845 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Lowercased by getEventName, this gives the event name "audio_event".
	 */
	private static final String INDICATOR = "Audio";
	/**
	 * Key in the activity's own getPreferences file for the first fully visible row, written by
	 * savePlaylistState and scrolled back to by refreshPlaylistView.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Playback state name and current index of the playlist, stored next to the list position by
	 * savePlaylistState.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Repeat and shuffle modes are stored as enum names in the file named by
	 * AUDIO_ACTIVTY_PREFERENCES_NAME, not in getPreferences, and loadRepeatMode and
	 * loadShuffleMode read them back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * File name sent with the LOAD, SAVE and EXPAND requests, so all three refer to the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio282845_playlist.json";
	/**
	 * Key given to each PlaylistExpander; onPrepareDialog also uses it as the asset subfolder when
	 * `playlist` is null.
	 */
	private static final String PLAYLIST_ID = "Audio282845/playlist_768762_703316_282845";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, sent as the MAX_AGE_MILLISECS extra of a LOAD
	 * request.
	 */
	private static final long MILLISECONDS_PER_DAY = 86400000L;

	/**
	 * Ids for showDialog: DIALOG_CUSTOM is the track info dialog, DIALOG_WAITING the progress
	 * dialog shown while the info is fetched.
	 */
	private static final int DIALOG_CUSTOM = 2;
	private static final int DIALOG_WAITING = 3;

	/**
	 * Codes 1 to 3 serve as both requestPermissions and flow codes, and checkStoragePermission and
	 * onRequestPermissionsResult map them to the RingtoneManager ringtone, notification and alarm
	 * types.
	 */
	private static final int RESULT_RINGTONE_REQUEST_CODE = 1;
	private static final int RESULT_NOTIFICATION_REQUEST_CODE = 2;
	private static final int RESULT_ALARM_REQUEST_CODE = 3;
	/**
	 * Request code for the system WRITE_SETTINGS screen, matched in onActivityResult.
	 */
	private static final int RESULT_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Order value given to every context menu item that onCreateTrackContextMenu adds.
	 */
	private static final int CONTEXT_MENU_VAL_BASE = 0;
	/**
	 * Context menu group ids name the action and the item id carries the track position;
	 * onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6, and onContextItemSelected handles all
	 * of these groups.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_AUTOPLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM_AND_AUTOPLAY = 14;
	private static final int GROUP_STREAM = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * Shared preferences file for the repeat and shuffle modes, kept apart from the per-activity
	 * file used for list position and playback state.
	 */
	private static final String AUDIO_ACTIVTY_PREFERENCES_NAME =
		"com.mivatra.sdfawertasdafasd.AudioActivity";

	/**
	 * Prefixes that call sites complete with a suffix, for example PLAYLIST_MANAGER_ACTION_BASE +
	 * "LOAD" or PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_LOADED".
	 */
	private static final String PLAYLIST_MANAGER_ACTION_BASE =
		"com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.action.";
	private static final String PLAYLIST_MANAGER_BROADCAST_BASE =
		"com.mivatra.sdfawertasdafasd.Audio282845.PlaylistManager.broadcast.";
	private static final String PLAYLIST_MANAGER_EXTRA_BASE =
		"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.";
	private static final String CACHE_SERVICE_ACTION_BASE =
		"com.mivatra.sdfawertasdafasd.AudioCache.action.";
	private static final String SET_RINGTONE_BASE =
		"com.mivatra.sdfawertasdafasd.SetRingtoneService.";

	/**
	 * Actions sent from SetRingtoneService; onStart registers them with the same category as every
	 * other filter here.
	 */
	private final static String RINGTONE_SET_INTENT = SET_RINGTONE_BASE + "RINGTONE_SET";
	private final static String RINGTONE_ERROR_INTENT = SET_RINGTONE_BASE + "ERROR";
	private final static String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

	/**
	 * Actions that onStart registers for AudioServiceReceiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.broadcast.ERROR";

	/**
	 * Extra keys read from the service broadcasts and put on intents to AudioService and
	 * AudioCacheService.
	 */
	private static final String EXTRA_STATE = "com.mivatra.sdfawertasdafasd.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX";
	private static final String EXTRA_FROM_URI = "com.mivatra.sdfawertasdafasd.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivatra.sdfawertasdafasd.extra.AUTOPLAY";

	private static boolean initialFlag = true;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Set by onToolbarSwatchReady only when a real color (not -1) arrives, and used as the
	 * background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, compared with the no_track string to decide whether a
	 * stop clears the title, and saved in the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Inflated in onCreateDialog for DIALOG_CUSTOM; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are filled by populateTrackInfo and the TrackInfoCallback, saved and
	 * restored through the instance state, and shown by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate makes the playlist
	 * load use a max age of 0.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Text passed to the metadata task's error callback for codes -3 and -1, compared by
	 * isNewStatus; volatile, so a write made on any thread is visible to later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for the resource arrays; it decides whether onCreate builds
	 * the playlist directly or asks the manager, and whether onStop and onRestart save or reload
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * the flag.
	 */
	private boolean refreshPending;
	private boolean pendingSave;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item found in onCreateOptionsMenu; it stays null when the menu has no refresh
	 * item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The screen's playlist; onServiceConnected may replace it with the service's own instance so
	 * both share one object.
	 */
	private Playlist playlist;
	private CacheSession cacheServiceBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils.
	 */
	int accentColor = -1;
	/**
	 * -1 means no sound request is pending; the code holds a RESULT_*_REQUEST_CODE and the "type"
	 * holds the track position passed as val, which later goes to setAsSound as its position.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each message sets the text of that same toast.
	 */
	private Toast toast = null;
	/**
	 * Both tints are replaced by applyThemeColors, which onCreate calls.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	/**
	 * bindRequested keeps onStart from binding a second time while a bind is still pending, and
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareItemVisible = true;
	/**
	 * Toggled on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler uses the looper of the thread that builds the activity, so the dialog
	 * work posted to it runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Entry point once AudioService is bound: it caches the service, shows its state at once and
	 * then reconciles the service's playlist with the screen's.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder returns the service through serviceReference.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Show as much information as possible immediately
			updateSeekBar();

			// A service that is already paused makes the current time blink straight away, as a
			// Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (Audio282845.this.playlist != null)
			{
				if (audioService != null)
				{
					Playlist playlist = audioService.getPlaylist();
					// A non-empty service playlist that isSameAs the screen's is adopted, so both
					// point at one object with one current index; a different non-empty playlist
					// is left alone, and an empty or missing one is replaced by the screen's.
					if (playlist != null && playlist.size() != 0)
					{
						if (Audio282845.this.playlist.isSameAs(playlist))
						{
							Audio282845.this.playlist = playlist;
							// startIndex 0 with autoplay off keeps playback from starting on its
							// own.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(playlist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(Audio282845.this.playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A refresh that arrived before the bind completed starts from track 0 here.
					if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}

			// Don't show a shuffle or repeat indicator until now, after we've read from the service
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; `audioService` keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once AudioCacheService is bound, the activity asks it to load its stored cache records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// The cache is queued for loading from "Audio282845_cache.dat" on every connection.
			audioCacheService.queueLoad("Audio282845_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheServiceBinding = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The visibility follows blinkVisible and the flag is then inverted, so the ticks
			// alternate; starting from false, the first tick hides the time and the next shows it.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and moves the seek bar and time text.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means no position is known, and the text then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// It re-posts itself only while playing, so a pause or stop ends the loop
					// without explicit removal.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Check whether the app has WRITE_SETTINGS permission (granted on install
	 * in pre-Marshmallow, always needs to be granted in Marshmallow)
	 */
	private boolean canWriteSettings()
	{
		// Below API 23 (M) the permission is granted at install, so true is returned.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Display a rationale for requesting the WRITE_SETTINGS permission, and request it.
	 */
	private void checkWriteSettingsPermission(final int permCode, final int val)
	{
		// The code and track position are stored first, so onActivityResult can resume the same
		// request after the settings screen returns.
		pendingPermissionCode = permCode;
		pendingPermissionType = val;

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int btn)
			{
				switch (btn)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The settings page is opened for this package, and its result comes back
						// to onActivityResult with code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						startActivityForResult(intent, RESULT_WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel everything
						pendingPermissionCode = -1;
						pendingPermissionType = -1;
						break;
					default:
						pendingPermissionCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Check whether the app has WRITE_EXTERNAL_STORAGE permission, and set the sound if it has.
	 */
	private void checkStoragePermission(final int permCode, final int val)
	{
		// Three outcomes: rationale dialog, direct permission request, or, when already granted,
		// setting the sound at once.
		pendingPermissionCode = permCode;
		pendingPermissionType = val;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the user denied before, the system asks for an explanation first; OK then
			// requests the permission with pendingPermissionCode, so the answer reaches
			// onRequestPermissionsResult under the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the app needs access to the storage
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int btn)
					{
						switch (btn)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio282845.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel everything
								pendingPermissionCode = -1;
								pendingPermissionType = -1;
								break;
							default:
								pendingPermissionCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionCode = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (permCode)
			{
				// Already granted: val is the track position, and the code picks the
				// RingtoneManager type.
				case RESULT_RINGTONE_REQUEST_CODE: setAsSound(val, RingtoneManager.TYPE_RINGTONE);
					break;
				case RESULT_NOTIFICATION_REQUEST_CODE: setAsSound(val, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RESULT_ALARM_REQUEST_CODE: setAsSound(val, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Clear the pending info
			pendingPermissionCode = -1;
			pendingPermissionType = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
		// BUTTON_NEGATIVE argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The result carries only the code, so the position comes from pendingPermissionType; for
		// example a ringtone request for row 4 arrives as code 1 and calls setAsSound(4,
		// TYPE_RINGTONE).
		switch (requestCode)
		{
			case RESULT_RINGTONE_REQUEST_CODE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RESULT_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RESULT_ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Pass any other result to the superclass
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every code, including those passed to the superclass.
		pendingPermissionCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * This is the receiver for messages from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Applies service broadcasts to the transport controls and list, ignoring them while the
		 * service holds another playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If we're not currently playing this playlist, don't change the display status or button states
			if (isPlayingCurrentPlaylist())
			{
				if (BROADCAST_STATE_CHANGED.equals(action))
				{
					// The state extra must hold a PlaybackState name; valueOf throws for null or
					// an unknown name.
					String stateString = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
						// Preparing shows the pause button, the new title and 0:00 before any
						// position arrives.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// Stopped resets the seek bar and shows the play button.
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							// Clear the track name unless it's showing "no track"
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							// Playing restarts the seek bar poll through updateSeekBar.
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Paused shows the play button and starts blinking the current time.
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Redraw the list to show the currently playing track
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else if (BROADCAST_POSITION_CHANGED.equals(action))
				{
					if (seekBar != null)
					{
						// Missing positions count as 0.
						int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
				{
					String nowPlayingText
						= intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					// An empty text shows no_track; a real text is blanked only when the service
					// is stopped and the title shows something other than no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// Override the message with "" if stopped and showing something other than "no track"
						if (audioService != null)
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							{
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if (BROADCAST_TRACK_CHANGED.equals(action))
				{
					// Nothing to do here
				}
				else if (BROADCAST_ERROR.equals(action))
				{
					// A null error message leaves the title unchanged.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * This is the receiver for cache state change messages from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * This is the receiver for messages from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!RINGTONE_SET_INTENT.equals(action))
			{
				RINGTONE_ERROR_INTENT.equals(action);
			}
		}
	}

	/**
	 * This is the receiver for load completion messages from the playlist service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the suffix appended to PLAYLIST_MANAGER_BROADCAST_BASE.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_LOADED").equals(action))
			{
				// Copy the settings from the SharedPreferences or service
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				// Worked out before `playlist` is replaced, against the old list: true when the
				// service is bound and either has no playlist or holds this same one, false when
				// the service is unbound.
				boolean shouldRestart = (audioService != null ? audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist) : false);

				// Replace the master list in this object and the service
				Playlist p = Audio282845_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					Audio282845.this.playlist = p;
					// The stored modes override those in the loaded playlist, so preferences win
					// over the file.
					Audio282845.this.playlist.repeatMode = repeatMode;
					Audio282845.this.playlist.shuffleMode = playlistMode;
					// The service keeps its current track and state while receiving the new list.
					syncPlaylistWithService(Audio282845.this.playlist);

					refreshPlaylistView();
					updateModeIndicators();

					// The loaded list is written back through the manager.
					savePlaylist();

					if (shouldRestart)
					{
						// The service's start index is reset to 0 when it had no playlist or had
						// this one.
						audioService.setPlaylist(Audio282845.this.playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Update the PLAYING/PAUSED blinking
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ((PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_NOT_LOADED").equals(action))
			{
				// A failed load falls back to rebuilding the playlist from the resource arrays,
				// which also shows the refresh spinner.
				expandPlaylist();
			}
			else if ((PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_EXPANDED").equals(action))
			{
				// Copy the settings from the SharedPreferences or service
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadShuffleMode();
				boolean shouldRestart = (audioService != null ? audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist) : false);

				// Replace the master list in this object and the service
				Playlist p = Audio282845_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					Audio282845.this.playlist = p;
					Audio282845.this.playlist.repeatMode = repeatMode;
					Audio282845.this.playlist.shuffleMode = playlistMode;
					syncPlaylistWithService(Audio282845.this.playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (shouldRestart)
					{
						audioService.setPlaylist(Audio282845.this.playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ((PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_SAVED").equals(action))
			{
				// Nothing to do once saving is done
			}
			else if ((PLAYLIST_MANAGER_BROADCAST_BASE + "ERROR").equals(action))
			{
				// The status extra must be a PlaylistStatus name; of the statuses, only
				// ERROR_EXPANDING stops the spinner.
				String statusString = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_BASE + "STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	/**
	 * Background pass over the playlist that brings the cache service's records in line with the
	 * files on storage and the service's playback; it reads everything through its activity field,
	 * which must be set before execute, and returns a Boolean that tells onPostExecute whether the
	 * list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio282845 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When storage is unavailable, no file counts as existing, so every record marked
				// downloaded is reset.
				boolean autoCacheInfo = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playlistMatches = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, and playlistMatches also guards the status block below.
					AudioItem currentItem = (playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();

					for (int idx = 0; idx < count; idx++)
					{
						// Checked at the top of each row, so cancel(true) from onStop ends the
						// loop at the next item.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(idx);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean isMatchingItem = item.isSameTrack(currentItem);

						// Forget downloads for files that no longer exist
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem ci = activity.audioCacheService.getItem(uri);
							if (ci.downloaded)
							{
								// A record marked downloaded whose cached file is gone is reset to
								// not downloaded.
								boolean exists = autoCacheInfo && activity.isCachedFileExisting(uri);
								if (!exists)
								{
									activity.audioCacheService.setDownloaded(uri, false);
									result = true;
								}
							}

							// Cache state cleanup: start queued downloads, or stop items that are no longer playing
							CacheItem.CacheState state = ci.state;
							// Queued downloads start only with auto download on, and only for
							// downloadable items that are not live streams.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.
										 download(item.uri, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!playlistMatches || !isMatchingItem))
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current track's status is taken from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused, unchanged otherwise.
						if (playlistMatches && isMatchingItem)
						{
							// Show status for the current file
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.
										setStatus(uri, CacheItem.CacheState.STREAMING);
									result = true;
								}
								else
								{
									activity.audioCacheService.
										setStatus(uri, CacheItem.CacheState.PLAYING);
									result = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.
									setStatus(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else // audioService is null
				{
					// Forget downloads for files that no longer exist
					int count = activity.playlist.size();

					for (int idx = 0; idx < count; idx++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(idx);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem ci = activity.audioCacheService.getItem(uri);
							if (ci.downloaded)
							{
								boolean exists = autoCacheInfo && activity.isCachedFileExisting(uri);
								if (!exists)
								{
									activity.audioCacheService.setDownloaded(uri, false);
									result = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean shouldUpdate = (Boolean)result;
			// Redraws only when the task was not cancelled and at least one record changed.
			if (!isCancelled() && shouldUpdate.booleanValue() == true && activity.recyclerView != null)
			{
				RecyclerView r = activity.recyclerView;
				RecyclerView.Adapter a = r.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}
	}

	private static String getEventName()
	{
		return INDICATOR.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Labels used in the "unable to set" toasts; any value other than the three RingtoneManager
	 * types throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int which)
	{
		String soundTypeName;
		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}

		return soundTypeName;
	}

	/**
	 * The gate for every display update driven by the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// See whether the service is playing the current playlist
		return (audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isCachedFileExisting(String uri)
	{
		// Null or empty URIs count as not cached without asking the cache service.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE blocks
		// ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Moves the service's current track and playback state into a new playlist object and then
	 * installs that object in the service, so a reload does not lose the place of a running track.
	 */
	private void syncPlaylistWithService(Playlist source)
	{
		if (audioService != null && source != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				// The position is rebuilt only when the service's playlist does not already match
				// the screen's `playlist` field.
				if (!svcPlaylist.matches((Object)playlist))
				{
					// The service holds a different playlist, so the method returns without
					// touching the service.
					if (!svcPlaylist.isSameAs(source))
					{
						return;
					}
					// The service's own index is trusted only while it points at the item the
					// service is playing; otherwise the item is searched in the new list, first as
					// an item and then by URI. For example, index 3 while the service plays an
					// item found at 5 in the new list gives 5.
					int playlistPos = svcPlaylist.getCurrentIndex();
					if (playlistPos == -1 ||
						!AudioItem.areSame(svcPlaylist.getItem(playlistPos), audioService.getCurrentItem()))
					{
						AudioItem svcCurrentItem = audioService.getCurrentItem();
						if (svcCurrentItem != null)
						{
							playlistPos = source.indexOf(svcCurrentItem);
							if (playlistPos == -1)
							{
								playlistPos = source.indexOfUri(
									svcCurrentItem.uri);
							}
						}
						else
						{
							playlistPos = -1;
						}
					}
					// An index of -1 or one outside the new list leaves that list's current index
					// unchanged.
					if (source.isValidIndex(playlistPos))
					{
						source.setCurrentIndex(playlistPos);
					}
				}

				// The playback state is copied whenever the service had a playlist and the method
				// did not return early.
				source.playbackState = audioService.getPlaybackState();
			}

			// Sync the new playlist with the service
			audioService.setPlaylist(source);
			audioService.startIndex = 0;
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Use first available info in this order:
		// - stored repeat mode
		// - master playlist, if it exists
		// - service, if it currently exists
		// - OFF
		Playlist.RepeatMode repeat = null;
		SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVTY_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			// A missing key yields OFF; an unknown stored name makes valueOf throw.
			String repeatModeString = sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeat == null)
		{
			if (this.playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Use first available info in this order:
		// - stored shuffle mode
		// - master playlist, if it exists
		// - service, if it currently exists
		// - SEQUENTIAL
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVTY_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			// The stored value must be a ShuffleMode name. The default is SEQUENTIAL, and an
			// unknown name makes valueOf throw.
			String shuffleModeString = sp.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffle == null)
		{
			if (this.playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void showRefreshAction()
	{
		// Start the progress spinner, or remember to start it when the menu item is ready
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// The spinner is running, so the deferred request is cleared.
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also cancels a request made before the menu item existed.
		refreshSpinning = false;
	}

	// The track-info helpers call these around filling the fields; onPrepareDialog shows them.
	void updateTrackInfoViews()
	{
	}

	void prepareTrackInfoDialog()
	{
	}

	/**
	 * Asks the playlist manager to load the saved file; PlaylistManagerReceiver handles the
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_BASE + "LOAD",
			null, this, Audio282845_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Starts a rebuild of the playlist from the four resource arrays; a shell with the key, modes
	 * and owner class is set as the manager's current playlist before the intent goes out, and the
	 * spinner is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_BASE + "EXPAND",
			null, getApplicationContext(), Audio282845_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio282845_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "FILES_RES_ID", R.array.Audio282845_track_files);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "TITLES_RES_ID", R.array.Audio282845_track_titles);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "DESCRIPTIONS_RES_ID", R.array.Audio282845_track_descriptions);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "TRACK_TYPES_RES_ID", R.array.Audio282845_track_types);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "FILENAME", PLAYLIST_FILENAME);
		// SAVE_AFTER_EXPANDING is true, so the PLAYLIST_EXPANDED handler does not send a save of
		// its own.
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The screen's playlist is handed to the manager's static slot before SAVE is sent, so the
	 * request carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_BASE + "SAVE",
			null, this, Audio282845_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_BASE + "FILENAME", PLAYLIST_FILENAME);
		Audio282845_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and that is stored as row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, position);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// is paused further.
					editor.commit();
				}
			}
		}
	}

	private void showToastIfNotEmpty(String msg)
	{
		// Null or empty messages show nothing.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String timeStr)
	{
		// Views are looked up lazily and cached; trackTitleView and seekBar are dropped in onStop
		// and found again on the next use.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTimeText(String timeStr)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeStr);
		}
	}

	private void setTrackTitle(String statusMessage)
	{
		// The text is kept even when the view is missing, so onSaveInstanceState can restore it.
		statusText = statusMessage;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusMessage);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing and the service holds this playlist; music from
		// another playlist leaves the play button visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping also makes the time visible again, so a blink tick cannot leave it hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again on each call, because onStop clears the cached one.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With no service or another playlist playing, the bar is disabled so a drag cannot
			// seek someone else's track.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar's range is the track duration, so progress and seek values are
					// in the same unit as getPosition.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the title view has not been
					// looked up yet; playTrack clears that view for this reason.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the one-second poll that seekBarUpdater then keeps going while
						// playing.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist; progress set in code
						// from broadcasts and polls does not reach the service.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Fills the track info fields from an item and optional stream metadata, to be shown by
	 * onPrepareDialog.
	 */
	private void populateTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String line1, line2;
		String newLine = System.getProperty("line.separator");

		// With metadata, a non-empty song title is added below the item title after a blank line,
		// for example "Morning" and "Live set" give "Morning", an empty line, then "Live set".
		if (info != null && info != ShoutcastInfo.empty())
		{
			// Title
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Shoutcast
			line1 = (info.status != 0 ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline));
			line2 = getString(R.string.metadata_current_listeners, info.currentListeners,
				info.uniqueListeners);
			String line3 = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String line4 = getString(R.string.metadata_max_listeners, info.maxListeners);
			String line5 = getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = (line1 + newLine + line2 + newLine + line3 + newLine +
				line4 + newLine + line5);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here; only the tag lookup's callback fills them
		// in afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch and then, on the handler's thread, swaps the waiting dialog for the
	 * filled track info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio282845.this.removeDialog(DIALOG_WAITING);

					populateTrackInfo(item, info);

					Audio282845.this.trackInfoScrollY = 0;
					Audio282845.this.showingTrackInfo = true;
					Audio282845.this.showDialog(DIALOG_CUSTOM);

					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on tints the button with the toolbar text color; sequential and any other mode show
	 * the shuffle icon in the dimmer indicator color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with
	 * toolbarThemeColor, the last filter set, while OFF uses the indicator color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeat)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads both modes from preferences, so the indicators follow what was last stored.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Applies a shuffle mode to the screen's and the service's playlists, updates the indicator
	 * and stores the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist;
		if (audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}
		else
		{
			svcPlaylist = null;
		}
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffle;
			// The service's list is shuffled only when its order differs from the screen's (or the
			// screen has none); when both fields point at one object, shuffling it once above
			// already produces the same order.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true))
			{
				svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffle);

		// Store in the SharedPreferences to persist beyond service restarts
		SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVTY_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffle.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToastIfNotEmpty(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the screen's playlist, updates the indicator and
	 * stores the name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);

		// Store in the SharedPreferences to persist beyond service restarts
		SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVTY_PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToastIfNotEmpty(message);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the controls and list, restores saved state, and either builds the playlist from
	 * resources or asks the manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282845_activity_title);

		// Initialize the music controls
		ViewStub topStub = (ViewStub)findViewById(R.id.music_controls);
		if (topStub != null)
		{
			topStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			topStub.setInflatedId(View.NO_ID);
			View inflatedView = topStub.inflate();
			if (inflatedView == null)
			{
				topStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; the calls below do not check it for null.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		// use a linear layout manager
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ColorUtils.getAppNameResId(this);
		}

		boolean shouldStartExpanding = false;

		// An open track info dialog or a pending info fetch on restore both count as reasons to
		// load without the one-day limit.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			shouldStartExpanding = showingTrackInfo;
			if (gettingTrackItem != null)
			{
				shouldStartExpanding = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// Initialize the playlist
		if (!Audio282845_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio282845_track_types, R.array.Audio282845_track_files);

			if (playlistExpandable)
			{
				// Load the saved playlist; it is expanded again if it can't be loaded
				needRefresh = true;

				// A fresh start sends 86,400,000 ms, while a restore with track info open or
				// pending sends 0.
				startPlaylistLoad((!showingTrackInfo && !shouldStartExpanding ?
					MILLISECONDS_PER_DAY : 0L));
			}
			else
			{
				// Set up a Playlist object using the configured settings, give it the resource IDs
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_ID;
				expander = expander.fromResources(this,
					R.array.Audio282845_track_files,
					R.array.Audio282845_track_titles,
					R.array.Audio282845_track_descriptions,
					R.array.Audio282845_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				String name = getClass().getName();
				expander.ownerClassName = name;
				Playlist temp = expander.build();

				// Populate the playlist
				playlist = temp;

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start during a load, only the refresh flags are worked out, and the
			// spinner is shown if an expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio282845_track_types,
					R.array.Audio282845_track_files);
				needRefresh = playlistExpandable;
			}

			// Show the refresh indicator if it's already expanding
			if (Audio282845_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set the volume for the entire app to use the music stream at all times
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's primary text color.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * -1 means no toolbar color, so the controls keep their background and only the foreground
	 * colors are updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusbarColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout transport = (LinearLayout)findViewById(R.id.music_controls);
			if (transport != null)
			{
				transport.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(statusbarColor);
	}

	/**
	 * Applies the given foreground color to the music controls, or the toolbar theme's color if -1.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarThemeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			toolbarThemeColor = textColor;
		}
		// Indicators default to the main color and switch to the theme's secondary text color when
		// a toolbar theme exists; play, pause, prev, next and the time texts use
		// toolbarThemeColor.
		indicatorColor = toolbarThemeColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(toolbarThemeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarThemeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarThemeColor);
		}
	}

	/**
	 * Keeps or removes the share and refresh items and starts a spinner that was requested before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareItemVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the stored modes; any shuffle mode other than SEQUENTIAL
	 * checks the "on" item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId;
				switch (loadRepeatMode())
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * root marks an item as handled; the shuffle cases leave it false, so the superclass also sees
	 * them, and the repeat cases count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean root = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				root = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				root = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					root = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					root = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					root = true;
				}
				break;

			// The text comes from the service's track when it has one, else from the playlist's
			// current item, else falls back to "listening to" plus the app name.
			case R.id.share:
				{
					String summary = "";
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						{
							summary = (getString(R.string.listening_to, title));
						}
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.hasShareableUri())
						{
							if (summary.length() > 0)
							{
								summary += " ";
							}
							summary += item2.uri;
						}
					}
					else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
					{
						AudioItem item2 = playlist.getCurrentItem();
						summary = buildNowPlayingText(item2);
					}
					if (summary.length() == 0)
					{
						summary = this.getString(R.string.listening_to,
							ColorUtils.getAppName(Audio282845.this, accentColor));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, summary);
					startActivity(intent);

					root = true;
				}

				break;
			// The scroll position is saved first, because the rebuilt list is scrolled back from
			// preferences in refreshPlaylistView.
			case R.id.refresh:
				{
					savePlaylistState();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();

					root = true;
					break;
				}
			default:
				break;
		}

		return (root || super.onOptionsItemSelected(item));
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, appends a shareable URI
	 * and wraps the result in the listening_to string; for example, title "Intro" and album "Live"
	 * alone give "Intro (Live)", and an item with no title falls back to its URI.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String title = item.title,
				artist = item.artist,
				album = item.album,
				year = item.year;
			if (title != null && title.length() > 0)
			{
				boolean hasArtist = (artist != null && artist.length() > 0),
					hasAlbum = (album != null && album.length() > 0),
					hasYear = (year != null && year.length() > 0);
				msg = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					msg += " (";
					if (hasArtist)
					{
						msg += artist;
						if (hasAlbum)
						{
							msg += ", " + album;
						}
						if (hasYear)
						{
							msg += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						msg += album;
						if (hasYear)
						{
							msg += ", " + year;
						}
					}
					else if (hasYear)
					{
						msg += year;
					}
					msg += ")";
				}

				if (item.hasShareableUri())
				{
					if (msg.length() > 0)
					{
						msg += " ";
					}
					msg += item.uri;
				}
			}
			else
			{
				String nowPlayingText = item.uri;
				if (nowPlayingText != null && nowPlayingText.length() > 0)
				{
					nowPlayingText = item.uri;
					msg = nowPlayingText;
				}
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Transport and mode buttons; play, pause and stop go to the service as intents, while prev
	 * and next move only the screen's cursor when the service holds another playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play installs the screen's playlist in the service and starts at its
						// current index, or 0 when there is no playlist.
						audioService.setPlaylist(
							playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ?
							playlist.getCurrentIndex() : 0));
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						// Move to the previous item
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// The shuffle button toggles between SEQUENTIAL and SHUFFLE starting from the
				// stored mode.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffle = loadShuffleMode();
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
					// for each step.
					Playlist.RepeatMode repeat = loadRepeatMode();
					switch (repeat)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Sets the track at the given position as ringtone, notification or alarm sound.
	 */
	private void setAsSound(int position, int type)
	{
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, ringtone only on a phone-capable device; the item, folder and type then go
		// to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(SET_RINGTONE_BASE + "AUDIO_ITEM", item);
						intent.putExtra(SET_RINGTONE_BASE + "AUDIO_FOLDER", playlist.folder);
						intent.putExtra(SET_RINGTONE_BASE + "RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds the per-track actions, each using the row position as item id so onContextItemSelected
	 * can read it back.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		// Populate context menu dynamically
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUP_TRACK_INFO, position, CONTEXT_MENU_VAL_BASE,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are offered only on devices with a phone radio, matching the check in
			// setAsSound.
			if (ringtoneEnabled && isPhoneCapable())
			{
				contextMenu.add(GROUP_RINGTONE, position, CONTEXT_MENU_VAL_BASE,
					R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				contextMenu.add(GROUP_NOTIFICATION, position, CONTEXT_MENU_VAL_BASE,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				contextMenu.add(GROUP_ALARM, position, CONTEXT_MENU_VAL_BASE,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				contextMenu.add(GROUP_SHARE, position, CONTEXT_MENU_VAL_BASE,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Runs the action named by the group for the track at the item's position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position and the group id carries the action, as added in
		// onCreateTrackContextMenu.
		int position = item.getItemId();
		boolean handled;
		// An item id of -1 carries no track and goes to the superclass.
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						// With WRITE_SETTINGS already granted the flow continues with the storage
						// check; otherwise the settings dialog comes first and onActivityResult
						// resumes it.
						if (canWriteSettings())
						{
							checkStoragePermission(RESULT_RINGTONE_REQUEST_CODE, position);
							break;
						}
						checkWriteSettingsPermission(RESULT_RINGTONE_REQUEST_CODE, position);
					}
					break;
				case GROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(RESULT_NOTIFICATION_REQUEST_CODE, position);
							break;
						}
						checkWriteSettingsPermission(RESULT_NOTIFICATION_REQUEST_CODE, position);
					}
					break;
				case GROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(RESULT_ALARM_REQUEST_CODE, position);
							break;
						}
						checkWriteSettingsPermission(RESULT_ALARM_REQUEST_CODE, position);
					}
					break;
				case GROUP_SHARE:
					if (shareEnabled)
					{
						Intent intent;
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(position);
							if (selected != null)
							{
								String text = buildNowPlayingText(selected);
								// An empty text falls back to "listening to" plus the app name.
								String summary = text.length() == 0
									? getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor))
									: text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, summary);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							selected.type.isLiveStream();
							// Only the item is recorded and the waiting dialog shown;
							// onPrepareDialog for DIALOG_WAITING starts the actual fetch.
							gettingTrackItem = selected;
							showDialog(DIALOG_WAITING);
						}
					}
					break;
				case GROUP_DOWNLOAD_AND_AUTOPLAY:
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
						{
							// A bound cache service is called directly; otherwise the request goes
							// by intent, with the URI and the autoplay flag as extras.
							if (audioCacheService != null)
							{
								audioCacheService.download(selected.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(CACHE_SERVICE_ACTION_BASE + "DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, selected.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selected.uri, false, false);
								break;
							}
							Intent intent = new Intent(CACHE_SERVICE_ACTION_BASE + "DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selected.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
					break;
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							audioCacheService.cancelDownload(selected.uri);
						}
					}
					break;
				case GROUP_STREAM_AND_AUTOPLAY:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_STREAM:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_PAUSE:
					// Pause and stop act only on the row that is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case GROUP_RESTART:
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// For the current track the service seeks to 0 and the stored progress is
						// reset; for other rows only the cache progress is reset, which needs the
						// cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if (changed)
						{
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null)
							{
								a.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_DELETE_CACHED_FILE:
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							// A bound cache service deletes directly; otherwise a DELETE intent is
							// sent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selected.uri);
								break;
							}
							Intent intent = new Intent(CACHE_SERVICE_ACTION_BASE + "DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, selected.uri);
							startService(intent);
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly instead of counting as
					// handled.
					return super.onContextItemSelected(item);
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
	 * Moves the cursor to index and starts it in the service, binding first when the bind is
	 * missing.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The cursor moves even when playback cannot start, so the list still highlights the
			// choice.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at index and the service is available.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Clearing the cached title view lets updateSeekBar take the new title from the
			// service.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				// The play intent also serves as the bind intent when no bind exists yet.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position and runs a pending refresh.
	 */
	protected void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls only hand it the current playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio282845));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int position = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(position);
				}
			}

			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// A pending refresh starts track 0 when the service is stopped, or paused on
				// another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the settings screen: with the permission now granted the stored request
		// goes on to the storage check, otherwise it is dropped.
		if (requestCode == RESULT_WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingPermissionType != -1)
				{
					checkStoragePermission(pendingPermissionCode, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the service once and registers the three receivers, each guarded so a repeated onStart
	 * does not register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// Start or re-connect to the service
			Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to find out about changes during playback
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter(
				BROADCAST_STATE_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_POSITION_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_ERROR);
			audioServiceIntentFilter.addCategory(BROADCAST_CATEGORY);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter =
				new IntentFilter(RINGTONE_SET_INTENT);
			setRingtoneIntentFilter.addAction(RINGTONE_ERROR_INTENT);
			setRingtoneIntentFilter.addCategory(BROADCAST_CATEGORY);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter =
				new IntentFilter(PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_BASE + "PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_BASE + "ERROR");
			playlistManagerIntentFilter.addCategory(BROADCAST_CATEGORY);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Redraw to cover the case where the audio service is already running
		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		pendingSave = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is in progress, cancels the sync
	 * task, unbinds and unregisters.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio282845_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{
			// bindRequested is cleared too, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Remove references to the track title and seek bar
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Stops the blink timer and any running track info fetch; the service reference is released
	 * last.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinkTimer.stop();

		// Remove any pending track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track info and refresh state under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle instanceState)
	{
		super.onSaveInstanceState(instanceState);

		if (gettingTrackItem != null)
		{
			instanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		instanceState.putString("LastBad7Html", lastBadHtml);
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the track info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);

		instanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		instanceState.putBoolean("NeedRefreshAction", needRefresh);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		instanceState.putString("StatusText", statusText);
	}

	/**
	 * For an expandable playlist, EXPANDED rebuilds it from resources and SAVED reloads it with
	 * the one-day limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Make sure an expandable playlist is loaded or expanded again
		if (playlistExpandable)
		{
			AdHelper.refreshAds();

			PlaylistStatus status = Audio282845_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(MILLISECONDS_PER_DAY);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		pendingSave = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the two dialogs; closing the info dialog clears showingTrackInfo, and cancelling the
	 * waiting dialog cancels the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int curDialog)
	{
		Dialog customDialog;

		switch (curDialog)
		{
			case DIALOG_CUSTOM:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				customDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_WAITING:
				ProgressDialog waitingDialog = new ProgressDialog(this);
				customDialog = waitingDialog;

				waitingDialog.setMessage(getString(R.string.getting_track_info));
				waitingDialog.setIndeterminate(true);
				waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// The dialog is removed only when a fetch task exists to cancel.
						if (Audio282845.this.trackInfoTask != null)
						{
							Audio282845.this.trackInfoTask.cancel(true);
							Audio282845.this.trackInfoTask = null;
							Audio282845.this.gettingTrackItem = null;

							removeDialog(DIALOG_WAITING);
						}
					}
				});
				break;

			default:
				customDialog = super.onCreateDialog(curDialog);
				break;
		}

		return customDialog;
	}

	/**
	 * Fills DIALOG_CUSTOM from the track info fields and starts the fetch for DIALOG_WAITING.
	 */
	@Override
	protected void onPrepareDialog(int curDialog, Dialog customDialog)
	{
		super.onPrepareDialog(curDialog, customDialog);

		if (curDialog == DIALOG_CUSTOM)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// Title
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title shows the track_has_no_title text.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							titleText.setText(this.trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (heading, divider line, text) is hidden as a whole when its
					// field is null or empty.
					if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(this.trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(this.trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(this.trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(this.trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(this.trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Scroll to the stored position after the scroll view has been laid out
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		}
		else if (curDialog == DIALOG_WAITING)
		{
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				// Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
				// case empty info is shown.
				if (item.type.isLiveStream())
				{
					if (isNewStatus(item.uri))
					{
						// Shoutcast
						gettingTrackItem = item;

						MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback()
						{
							@Override
							public void onResult(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String text, int code)
							{
								// Error codes -3 and -1 record the text in lastBadHtml; other
								// codes record nothing.
								if (code == -3 || code == -1)
								{
									lastBadHtml = text;
								}
							}
						};
						MetadataFetchTask t = new MetadataFetchTask(listener);
						trackInfoTask = t;
						t.execute(new String[]{item.uri});
					}
					else
					{
						// Show mostly empty info for a stream that failed before
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// File asset or remote file
					gettingTrackItem = item;

					// For files the tag lookup's result fills artist, album and year after
					// populateTrackInfo blanks them; a null result leaves them empty.
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_WAITING);
							populateTrackInfo(item, null);
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_CUSTOM);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask t = new AssetInfoTask(listener);
						trackInfoTask = t;
						try
						{
							String fileAssetUri = item.uri;
							// Asset paths get the playlist folder, or PLAYLIST_ID without a
							// playlist, as a prefix; for example "track.mp3" with folder "sounds"
							// opens "sounds/track.mp3".
							String subfolder = playlist != null ? playlist.folder : PLAYLIST_ID;
							if (subfolder != null &&
								!"".equals(subfolder))
							{
								fileAssetUri = subfolder + "/" + fileAssetUri;
							}
							t.execute(new AssetFileDescriptor[]{getAssets().openFd(fileAssetUri)});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still shows the dialog, with the
							// item's own title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Any item that is neither live nor an asset is read from its URI.
						RemoteInfoTask t = new RemoteInfoTask(listener);
						trackInfoTask = t;
						t.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Without an item there is nothing to fetch, so the waiting dialog is removed on
				// the handler's thread.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_WAITING);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private boolean isNewStatus(String status)
	{
		// True if the value is non-null and isn't the last bad status
		return status != null && !status.equals(lastBadHtml);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio282845_activity_title);
	}
}
