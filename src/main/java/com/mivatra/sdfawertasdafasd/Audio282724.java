/*
 * Runs one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView,
 * sends play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService, and
 * mirrors that service's state in a control bar. A playlist manager service loads, expands and
 * saves the playlist in the background and reports back through broadcasts, which replace the
 * shared playlist field and push it to the player. The player binding and the three receivers are
 * set up in onStart and removed in onStop, so broadcast-driven UI updates happen only between
 * those calls. Context menu actions cover track info dialogs, sharing, cache downloads and setting
 * a track as ringtone, notification or alarm sound once the system-settings and storage
 * permissions are granted.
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
 * The activity is its own click, item-click and context-menu listener, which is why refreshAdapter
 * passes this three times to the PlaylistAdapter constructor.
 */
public class Audio282724 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the legacy managed dialogs. METADATA_DIALOG shows track details.
	 * METADATA_FETCH_DIALOG is a spinner whose onPrepareDialog starts the fetch for trackInfoItem.
	 */
	private static final int METADATA_DIALOG = 2;
	private static final int METADATA_FETCH_DIALOG = 3;

	/**
	 * Context menu group ids. Each menu entry uses one of these as its group id and the track
	 * position as its item id, and onContextItemSelected switches on the group.
	 */
	private static final int ITEM_MENU_SET_AS_RINGTONE = 1;
	private static final int ITEM_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int ITEM_MENU_SET_AS_ALARM_SOUND = 3;
	private static final int ITEM_MENU_SHARE = 4;
	private static final int ITEM_MENU_TRACK_INFO = 6;
	private static final int ITEM_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_MENU_DOWNLOAD = 12;
	private static final int ITEM_MENU_CANCEL_DOWNLOAD = 13;
	private static final int ITEM_MENU_PLAY_TRACK = 14;
	private static final int ITEM_MENU_PLAY = 15;
	private static final int ITEM_MENU_PAUSE = 16;
	private static final int ITEM_MENU_STOP = 17;
	private static final int ITEM_MENU_RESET_STREAM = 18;
	private static final int ITEM_MENU_DELETE_DOWNLOADED_TRACK = 19;

	/**
	 * Ringtone target kinds. They are also passed as runtime permission request codes, so
	 * onRequestPermissionsResult can pick the RingtoneManager type from the request code alone.
	 */
	private static final int WRITE_SETTINGS_REQUEST_TYPE_RINGTONES = 1;
	private static final int WRITE_SETTINGS_REQUEST_TYPE_NOTIFICATIONS = 2;
	private static final int WRITE_SETTINGS_REQUEST_TYPE_ALARMS = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * SharedPreferences file holding REPEAT_MODE and PLAYLIST_MODE. The values are stored as enum
	 * names of Playlist.RepeatMode and Playlist.ShuffleMode, and PLAYLIST_MODE holds the shuffle
	 * mode.
	 */
	private static final String AUDIO_PREFS_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * PLAYLIST_FILENAME is the file the manager loads and saves. PLAYLIST_KEY is set on every
	 * built playlist and is also the asset folder fallback when track info is read with no
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio282724_playlist.json";
	private static final String PLAYLIST_KEY = "Audio282724/playlist_768762_703316_282724";

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean firstLaunch = true;

	private MenuItem refreshMenuItem;

	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Pending ringtone request. As set by requestStorageAndSet and requestWriteSettingsAndSet,
	 * pendingRequestCode holds a WRITE_SETTINGS_REQUEST_TYPE value and pendingRequestType holds
	 * the track position. A value of -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Static, so every instance shares it. Used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	/**
	 * The list shown on screen. It is replaced by the service's own instance when both hold the
	 * same list, and by the manager's result after a load or expand.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSession pendingDownload;

	/**
	 * Kept and reused by showToast, so a new message updates the one Toast instead of creating
	 * another.
	 */
	private Toast toast = null;

	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBindRequested stops onStart from
	 * calling bindService again while a bind is still outstanding. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Feature switches for the track context menu. A false value hides the entry in
	 * onCreateTrackContextMenu and makes onContextItemSelected ignore it. shareInMenu decides
	 * whether the toolbar share action is kept.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Set by cacheConnection. While audioCacheService is null, download and delete requests fall
	 * back to intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheUpdateTask;

	/**
	 * Values shown by the track info dialog. They are filled before showDialog(METADATA_DIALOG)
	 * and saved in onSaveInstanceState, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * showingTrackInfo is true while the info dialog is open. trackInfoItem is the track whose
	 * info is being gathered, and it is cleared when the fetch ends or is cancelled.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed with status -3 or -1. isNewHtml
	 * compares against it so the same stream is not fetched again. It is declared volatile because
	 * the fetch callback writes it.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable means the track arrays need background expansion by the manager.
	 * autoPlayPending asks refreshAdapter and the service connection to start track 0 once.
	 * statusText is the last text given to setTrackTitle and is saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private String statusText;
	private boolean configChanging;
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. startProgressWhenReady records
	 * that showRefreshAction ran before the menu existed.
	 */
	private boolean needRefreshAction;

	/**
	 * Created while the activity is constructed on the main thread. Fetch callbacks post through
	 * it so that dialog calls run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect this binding syncs the seek bar and indicators and reconciles playlists. A
	 * service with no list receives ours. If both hold the same list, the activity adopts the
	 * service's instance. A different list in the service is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(final ComponentName name,
									   final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder) iBinder;
			// The binder carries a reference to the service instance, so calls after this point go
			// directly to the service object rather than through intents.
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;

			// updateSeekBar reads audioService, which is why it runs after the assignment above.
			updateSeekBar();

			final AudioService.PlaybackState playbackState = audioService
					.getPlaybackState();

			// Mirrors the Paused branch of AudioServiceReceiver, which also starts the time label
			// blink.
			if (playbackState == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// After this the activity and service share one object, so the current index
					// and playback state are the same for both and list highlighting follows
					// playback.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Starts track 0 if autoplay was requested before the service was bound, then
				// clears the request so it runs once.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators show the persisted modes from preferences rather than the service's, so
			// the buttons match what the user last chose.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);

			final Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}
	};

	/**
	 * Binding to AudioCacheService. On connect it queues a load of this screen's cache data file.
	 * On disconnect it drops the pending download.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingDownload = null;
		}

		@Override
		public void onServiceConnected(final ComponentName name,
									   final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			audioCacheService.queueLoad("Audio282724_cache.dat");
		}
	};

	/**
	 * The visibility the next blink tick applies. Each tick flips it, so the label alternates
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;

	// toggles the current time label on and off
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Polls the service once a second. It reschedules itself only while isPlaying is true, so it
	 * stops after a pause or stop and is started again by updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();

					// A position of -1 means the service has none. The label then reads 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the callback to that view's handler.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * -1 means not yet set. onCreate fills it from ColorUtils.getAppNameResId, and share text
	 * later passes it to ColorUtils.getAppName.
	 */
	int defaultColor = -1;

	private int toolbarColor;
	/**
	 * Defaults used until applyColors sets colors from the theme or from the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	private int displayRotation = -1;

	/**
	 * Inflates the control bar, wires the buttons to onClick, sets up the list and restores dialog
	 * and status state. It then obtains the playlist in one of three ways: start a manager load if
	 * the list is expandable, build it at once from resource arrays if not, or wait for the
	 * manager's broadcast if the manager is already busy.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282724_activity_title);

		// The stub is replaced by the music_controls layout. NO_ID leaves the inflated root with
		// the id set in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Row changes then do not make the RecyclerView remeasure itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ColorUtils.getAppNameResId(this);
		}

		boolean freshening;

		if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState;

			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");

			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

			// Equivalent to trackInfoItem != null || showingTrackInfo. When true, the playlist
			// load below uses a max age of 0.
			freshening = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");

			// Puts the saved title back at once instead of waiting for the service to connect.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			freshening = false;
		}

		// Creation never requests autoplay. Only this flag turns it on for refreshAdapter and the
		// service connection.
		autoPlayPending = false;

		// If the manager is idle, this screen decides how to get the playlist. Otherwise the
		// manager's next broadcast delivers it.
		if (!Audio282724_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio282724_track_types,
					R.array.Audio282724_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Max age in milliseconds for the saved playlist file: 1000*60*60*24 = 86,400,000,
				// which is one day. It is 0 when track info state was restored.
				startPlaylistLoad(freshening || showingTrackInfo ? 0
						: 1000 * 60 * 60 * 24);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = PLAYLIST_KEY;

				Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
						R.array.Audio282724_track_files,
						R.array.Audio282724_track_titles,
						R.array.Audio282724_track_descriptions,
						R.array.Audio282724_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();

				playlist = tracksBuilder.build();

				refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the flags are computed here. After
			// recreation they were already read from the bundle.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this,
						R.array.Audio282724_track_types,
						R.array.Audio282724_track_files);

				playlistExpandable = expandable;
				needRefreshAction = expandable;
			}

			// Shows the refresh spinner if an expansion is already running. showRefreshAction
			// defers it if the menu does not exist yet.
			if (Audio282724_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys then change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyColors to take its colors from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Saves the dialog fields, the fetch target, the status text and the refresh flags. onCreate
	 * reads them back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is open. onPrepareDialog scrolls
		// back to it.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);

			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the player service once, then registers three receivers. Each receiver is created only
	 * when its field is null, and onStop nulls the fields, so registering and unregistering stay
	 * paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows whatever state is already known. The service connection calls it again once the
		// service is bound.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds and unregisters. trackTitleView and seekBar are nulled so they are
	 * looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio282724_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Both flags are reset so the next onStart binds again.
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

		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears startProgressWhenReady.
		hideRefreshAction();
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it. Closing that dialog by OK or by cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case METADATA_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
												final int arg1) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface arg0) {
								showingTrackInfo = false;
							}
						}).create();

				break;
			case METADATA_FETCH_DIALOG:
				// Cancelling the spinner cancels the fetch and clears trackInfoTask. The
				// file-track callback checks trackInfoTask, so it then drops any late result.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(METADATA_FETCH_DIALOG);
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
	 * Runs on every showDialog call. For METADATA_DIALOG it fills the view from the trackInfo
	 * fields. For METADATA_FETCH_DIALOG it starts gathering info for trackInfoItem, by stream
	 * metadata, asset tags or remote tags depending on the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == METADATA_DIALOG) {
			// When showingTrackInfo is false, the view keeps its previous contents.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleText != null) {
					// A null or empty title shows the no-title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional field follows the same rule: the heading, divider line and text
				// are shown for a non-empty value, and all three are GONE otherwise.
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after layout, when the scroll view knows
						// its content height.
						final ScrollView scrollView = (ScrollView) trackInfoView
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
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == METADATA_FETCH_DIALOG) {
			final AudioItem item = trackInfoItem;

			if (item != null) {
				// Live streams use a Shoutcast metadata fetch. Other tracks read tags from an
				// asset or a remote file.
				if (item.type.isLiveStream()) {
					// skip the fetch for the URL that last gave no metadata
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;

						// onResult hands the info to showTrackInfo, which clears the fetch state
						// and posts the dialog update to the main thread.
						MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
							@Override
							public void onResult(
									final ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}

							@Override
							public void onError(String badHtml, int status) {
								// Only statuses -3 and -1 mark the URL, so that isNewHtml skips it next time.
								if (status == -3 || status == -1) {
									lastBadHtml = badHtml;
								}
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { item.uri });
					} else {
						// A uri that failed last time, or a null uri, gets an empty info record.
						// The dialog then shows only the title and description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;

					// The callback posts to the main thread and acts only if trackInfoTask is
					// still set, so a fetch cancelled from the spinner is ignored. Artist, album
					// and year start empty, so a null TrackInfo shows none of them.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(METADATA_FETCH_DIALOG);

										if (trackInfoTask != null) {
											trackInfoTask = null;

											removeDialog(METADATA_DIALOG);

											trackInfoArtist = trackInfoAlbum = trackInfoYear = "";

											if (trackInfo != null) {
												trackInfoArtist = trackInfo.artist;
												trackInfoAlbum = trackInfo.album;
												trackInfoYear = trackInfo.year;
											}

											trackInfoTitle = item.title;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;

											trackInfoScrollY = 0;

											showingTrackInfo = true;

											showDialog(METADATA_DIALOG);
										}
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						// handle asset-based track
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String uri = item.uri;
							// The asset path is the playlist folder, or PLAYLIST_KEY when there is
							// no playlist, joined with the track uri. For example, folder "music"
							// and uri "a.mp3" give "music/a.mp3". A null or empty folder leaves
							// the bare uri.
							String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
							String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;

							// openFd runs here on the main thread and throws IOException when the
							// asset cannot be opened as a file descriptor.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ioex) {
							// On failure the fetch state is cleared, and the info dialog is shown
							// with whatever fields are already set.
							ioex.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(METADATA_FETCH_DIALOG);
										showDialog(METADATA_DIALOG);
									}
								});
							}
						}
					} else {
						// handle remote track
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// There is no item to query, so the spinner is removed and an error toast is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(METADATA_FETCH_DIALOG);

							Toast.makeText(
									Audio282724.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Stops the blink timer and cancels any fetch. The file-track callback checks trackInfoTask,
	 * so it then ignores a late result.
	 */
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position and playlist state each time the screen leaves the
	 * foreground, and resets configChanging.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		configChanging = false;
	}

	/**
	 * Marks that the instance is being retained across a configuration change. onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from the background, an expandable playlist is refreshed. If the manager reports
	 * EXPANDED, it is expanded again. If it reports SAVED, the saved file is reloaded with a
	 * one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refreshAds();

			PlaylistStatus status = Audio282724_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}


	/**
	 * Returns true for the items it handles. The shuffle items leave flag false, so they are
	 * passed to the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean flag = false;

		switch (item.getItemId()) {
			case R.id.share: {
				// Share text comes from the service's now-playing text and shareable uri when it
				// has a track, and otherwise from the playlist's current item. If both give
				// nothing, a generic listening line with the app name is used.
				String nowPlaying = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					// The no_track placeholder is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if (item2 != null && item2.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += item2.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				// Covers the cases where the service has a track with no usable title or uri, and
				// where neither the service nor the playlist has a current track.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ColorUtils.getAppName(this, defaultColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);

				flag = true;
				break;
			}
			case R.id.refresh:
				savePreferences();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				flag = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					flag = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					flag = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					flag = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				flag = true;
				break;
			// The service is told to stop through its own stop action, delivered by startService.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}

				flag = true;
				break;
		}

		return flag || super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches each track action by its group id. Stop, pause and reset act on playback only
	 * when the service holds this playlist and the chosen row is its current track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean flag = true;

		// Context menu entries are added with the action as group id and the track position as
		// item id (see onCreateTrackContextMenu). The id here is therefore a position, and -1 goes to
		// the superclass.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case ITEM_MENU_PLAY_TRACK:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				case ITEM_MENU_PLAY:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				// trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
				// start the fetch.
				case ITEM_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null) {
							item2.type.isLiveStream();

							trackInfoItem = item2;
							showDialog(METADATA_FETCH_DIALOG);
						}
					}
					break;
				case ITEM_MENU_STOP:
					// Before the stop or pause action is sent, startIndex is set to 0 and autoplay
					// is turned off, as before every other play or stop request in this class.
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if (playlist.isSameAs(servicePlaylist)
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}
					break;
				case ITEM_MENU_PAUSE:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if (playlist.isSameAs(servicePlaylist)
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				// For the current track of this playlist, reset seeks to 0 and clears saved
				// progress. For any other track it only clears saved progress, and only if the
				// cache service is bound. The list is redrawn when either happened.
				case ITEM_MENU_RESET_STREAM:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						boolean handled = false;

						if (playlist.isSameAs(servicePlaylist)
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(position), 0);
							}

							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);

							handled = true;
						}

						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Downloads through the bound cache service when there is one. Otherwise it sends
				// a DOWNLOAD intent, which starts the service. Live streams and items that cannot
				// be downloaded are skipped. Here the AUTOPLAY extra and the direct call's last
				// argument are both true, unlike plain download below.
				case ITEM_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
										item2.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
										true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same path as download-and-play, but with AUTOPLAY and the last argument false.
				case ITEM_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
										item2.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				// Deletes through the bound cache service, or through a DELETE intent when it is
				// not bound.
				case ITEM_MENU_DELETE_DOWNLOADED_TRACK:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.uri);
							} else {
								Intent intent = new Intent(
										"com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
										item2.uri);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling works only through a bound cache service. There is no intent fallback
				// here.
				case ITEM_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Shares the selected row's text, which need not be the playing track. The generic
				// line is used when that text is empty.
				case ITEM_MENU_SHARE:
					if (!shareMenuEnabled) {
						break;
					}

					Intent intent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null) {
							String str = getNowPlayingText(item2);

							if (str.length() == 0) {
								str = getString(
										R.string.listening_to,
										ColorUtils.getAppName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, str);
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
						startActivity(intent);
					}
					break;
				// Without write-settings permission, the user is first sent to the system screen,
				// and onActivityResult continues with requestStorageAndSet. Alarm and ringtone
				// below follow the same two steps.
				case ITEM_MENU_SET_AS_NOTIFICATION_SOUND:
					if (!notificationMenuEnabled) {
						break;
					}

					if (canWriteSettings()) {
						requestStorageAndSet(WRITE_SETTINGS_REQUEST_TYPE_NOTIFICATIONS, position);
					} else {
						requestWriteSettingsAndSet(WRITE_SETTINGS_REQUEST_TYPE_NOTIFICATIONS, position);
					}
					break;
				case ITEM_MENU_SET_AS_ALARM_SOUND:
					if (!alarmMenuEnabled) {
						break;
					}

					if (canWriteSettings()) {
						requestStorageAndSet(WRITE_SETTINGS_REQUEST_TYPE_ALARMS, position);
					} else {
						requestWriteSettingsAndSet(WRITE_SETTINGS_REQUEST_TYPE_ALARMS, position);
					}
					break;
				case ITEM_MENU_SET_AS_RINGTONE:
					if (!ringtoneMenuEnabled) {
						break;
					}

					if (canWriteSettings()) {
						requestStorageAndSet(WRITE_SETTINGS_REQUEST_TYPE_RINGTONES, position);
					} else {
						requestWriteSettingsAndSet(WRITE_SETTINGS_REQUEST_TYPE_RINGTONES, position);
					}
					break;
				default:
					flag = super.onContextItemSelected(item);
					break;
			}
		} else {
			flag = super.onContextItemSelected(item);
		}

		return flag;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		MenuItem item2;

		if (modeItem != null) {
			SubMenu menu2 = modeItem.getSubMenu();

			if (menu2 != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = R.id.shuffle_mode_off;

				// Any shuffle mode other than SEQUENTIAL checks the on entry.
				if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}

				item2 = menu2.findItem(id);

				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);

		if (modeItem != null) {
			SubMenu menu2 = modeItem.getSubMenu();

			if (menu2 != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				item2 = menu2.findItem(id);

				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps or removes the share and refresh items. refreshMenuItem is captured so
	 * showRefreshAction can expand it, and a spinner requested before the menu existed is started
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem i = menu.findItem(R.id.share);

			if (i != null) {
				i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (i != null) {
					i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					i.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is set here or nulled, so showRefreshAction and hideRefreshAction never
		// use an item from an older menu.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handles the control bar buttons. Play, pause and stop go to the service as intents. Previous
	 * and next go to the service only when it holds this playlist.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();

			// Play always gives the activity's playlist to the service and asks for its current
			// index, or 0 with no playlist. It can therefore replace whatever list the service was
			// playing.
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

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the skip goes through the service.
				// Otherwise only the playlist's current index moves and the list is redrawn, with
				// no playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (mode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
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
				}
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(final int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its action as the group id and the row position as the item id, which
	 * onContextItemSelected reads back. An invalid position gives an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(ITEM_MENU_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio. Notification and
			// alarm entries do not need one.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(ITEM_MENU_SET_AS_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(ITEM_MENU_SET_AS_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(ITEM_MENU_SET_AS_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(ITEM_MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282724_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	/**
	 * The request code is the ringtone kind (1, 2 or 3) from requestStorageAndSet. On grant, the
	 * pending position is applied with the matching RingtoneManager type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_TYPE_NOTIFICATIONS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case WRITE_SETTINGS_REQUEST_TYPE_ALARMS:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			case WRITE_SETTINGS_REQUEST_TYPE_RINGTONES: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		// Pending state is cleared in every case, including denial and codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * On return from the system write-settings screen: if the permission now holds, continue to
	 * the storage step with the stored kind and position. Otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStorageAndSet(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A toolbar color of -1 leaves the control bar background as it is. The title text color
	 * always goes to applyColors, where -1 means use theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(this.toolbarColor);
			}
		}

		applyColors(titleTextColor);
	}

	/**
	 * Asks the manager to save this screen's playlist to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.SAVE",
				null, this, Audio282724_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// The playlist reaches the manager through this static slot, not the intent, so it must be
		// set before startService.
		Audio282724_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Finds the seek bar again. Only if the service holds this playlist does it enable the bar,
	 * set its max and position from the service, fill both time labels, start the one-second
	 * updater while playing, and install a listener that seeks on user drags. Otherwise the bar is
	 * disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when trackTitleView is null, as at
					// first start, after onStop or after playTrack.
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

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(final SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(final SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
												  final int progress, final boolean byUser) {
						// Only user drags seek the service. The updater's setProgress calls report
						// byUser as false, so they do not seek.
						if (byUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True when the service's list is the same list as this screen's, whether or not audio is
	 * actually playing. Most UI sync checks this first.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M (API 23), writing system settings needs no runtime grant, so the method
	 * reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Otherwise any phone type except NONE
	 * counts.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAge milliseconds. The
	 * outcome arrives through PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.LOAD",
				null, this, Audio282724_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeString = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeString;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores the
	 * mode with commit, which writes synchronously. getRepeatMode reads this stored value back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * The view is looked up once and then cached. Unlike trackTitleView, onStop does not clear it.
	 */
	private void setCurrentTime(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private void setTotalTime(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	/**
	 * Shows pause instead of play only when playing and the service holds this screen's playlist.
	 * Playback of another list therefore shows play here.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();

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
	 * The text goes into statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String string) {
		statusText = string;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. Dismissal by
	 * back press goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sets the playlist index first. Then, only if the adapter has an item at that index and the
	 * service exists, it gives the service the playlist and sends a play intent carrying the
	 * index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter rather than the playlist, so a position the adapter does
		// not know starts nothing.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter
				.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				trackTitleView = null;

				// When not bound, the same play intent is also used to bind. When bound, the bar
				// is refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty metadata parts and wraps it in the
	 * listening_to string. For example, title "Song", album "Hits", year "1999" and no artist give
	 * "Song (Hits, 1999)".
	 */
	private String getNowPlayingText(AudioItem item) {
		String trackTitle;

		if (item != null) {
			trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					String metadata = "(";

					if (hasArtist) {
						metadata += artist;

						if (hasAlbum) {
							metadata += ", " + album;
						}

						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasAlbum) {
						metadata += album;

						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}

					metadata += ")";

					trackTitle += " " + metadata;
				}

				// The uri is appended only when the item says it is shareable.
				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			} else {
				// With no title, the uri alone is used, shareable or not. A null item gives an
				// empty string.
				trackTitle = item.uri;

				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Hands a reloaded playlist to the service while keeping the service's place in it. With no
	 * service list, the new list is simply set.
	 */
	private void mergePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();

			if (currentServicePlaylist != null) {
				Playlist.prepare();

				// If the service list neither matches the current playlist nor is the same list as
				// the new one, the service belongs to another list, and the method returns without
				// touching it.
				if (!currentServicePlaylist.matches((Object) playlist)) {
					if (!currentServicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}

					// The service's index is used only if its item at that index is the item the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first as an item, then by uri. For example, if the playing track moved from
					// 3 to 5 in the new list, the index becomes 5.
					int index = currentServicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(
							currentServicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = updatedPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (updatedPlaylist.isValidIndex(index)) {
						updatedPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied so the new list shows the same playing or paused
				// state as the old one.
				updatedPlaylist.playbackState = audioService
						.getPlaybackState();
			}

			audioService.setPlaylist(updatedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the mode on both the local list and the service's list, updates the indicator, stores
	 * the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service list is reshuffled only when its order differs from the freshly
					// shuffled local list, for example when it is not the shared instance adopted
					// on connect.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Records the kind and position first. If storage write permission is missing, it asks for it,
	 * after a rationale dialog when Android suggests one, and onRequestPermissionsResult finishes
	 * the job. If permission is already granted, it sets the sound at once.
	 */
	private void requestStorageAndSet(int type, int position) {
		pendingRequestCode = type;
		pendingRequestType = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch (i) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio282724.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// A kind other than the three known values does nothing here, but the pending state is
			// still cleared.
			switch (type) {
				case WRITE_SETTINGS_REQUEST_TYPE_RINGTONES:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_SETTINGS_REQUEST_TYPE_NOTIFICATIONS:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_SETTINGS_REQUEST_TYPE_ALARMS:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * Explains why, then opens the system write-settings screen for this package. The answer
	 * returns through onActivityResult with ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE. Declining
	 * or cancelling clears the pending request.
	 */
	private void requestWriteSettingsAndSet(int type, int position) {
		pendingRequestCode = type;
		pendingRequestType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
								startActivityForResult(
										intent,
										ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * saved first row and handles pending autoplay.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(
								this, this, this, playlist,
								R.layout.audio_list_row_audio282724));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				// listIndex is the first fully visible row written by savePreferences, or 0 if
				// none was saved.
				int position = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			if (autoPlayPending && playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					boolean sameServicePlaylist = playlist
							.isSameAs(servicePlaylist);

					// Autoplay starts only if the service is stopped, or paused on a different
					// list, so it does not interrupt current playback. It stays pending while the
					// service is unbound.
					if (audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist)) {
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Asks the manager to expand the four resource arrays into this screen's playlist and save the
	 * result to PLAYLIST_FILENAME. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio282724_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The static slot is seeded with a playlist built only from key, source, modes and owner
		// before the service is started.
		Audio282724_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282724_track_files);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282724_track_titles);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282724_track_descriptions);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282724_track_types);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Expands the refresh item as a progress view when the menu exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears startProgressWhenReady, so a later menu creation does not restart the spinner.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Discards the track info dialog, so that the next showDialog builds it with the new fields.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(METADATA_DIALOG);
	}


	/**
	 * Clears the fetch state at once, then on the main thread fills the dialog fields from the
	 * stream info and shows the dialog. Artist, album and year are left blank for streams.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(METADATA_FETCH_DIALOG);

					String separator = System
							.getProperty("line.separator");

					// ShoutcastInfo.empty() is compared by reference here.
					if (info != ShoutcastInfo.empty() && info != null) {
						// A non-empty song title goes below the track title after a blank line,
						// giving title, two separators, then the song.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator
									+ separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline, and any other value as online. Listener
						// counts and bitrate follow on separate lines.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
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
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(METADATA_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Gives "audio_event", the lower-cased ACTIVITY_TYPE plus a suffix.
	 */
	private static String getEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current
	 * index. Nothing is stored before the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstItem = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example with an empty list, and is saved as 0.
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the stored shuffle mode, with SEQUENTIAL as the default. valueOf throws
	 * IllegalArgumentException for an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Reached only when prefs is null, because valueOf never returns null. It then falls back
		// to the playlist, the service, then SEQUENTIAL.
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
	 * Same scheme as getShuffleMode: stored value, default OFF, with the playlist, service and OFF
	 * as fallbacks only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	 * SHUFFLE tints the icon with primaryColor and keeps the current drawable. Every other mode
	 * resets the shuffle icon and uses accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (v != null) {
			switch (mode) {
				case SHUFFLE:
					v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with primaryColor,
	 * and OFF with accentColor. In ALL_TRACKS the second setColorFilter replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);

		if (v != null) {
			switch (mode) {
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True for a non-null uri other than the last one that failed. A null uri never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * primaryColor comes from the given title color, or from the toolbar theme's primary text
	 * color when -1 is passed. If the theme attribute is missing, the previous value stays.
	 */
	private void applyColors(int titleTextColor) {
		if (titleTextColor == -1) {
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = titleTextColor;
		}

		// accentColor defaults to primaryColor and becomes the theme's secondary text color when
		// the toolbar theme is set. The buttons and labels below get primary, and the shuffle and
		// repeat indicators get accent.
		accentColor = primaryColor;

		int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			Context wrappedContext = ThemeUtils.getThemedContext(this, resId);
			accentColor = ThemeUtils.getSecondaryTextColor(wrappedContext, primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView t = (TextView) findViewById(R.id.track_title);

		if (t != null) {
			t.setTextColor(primaryColor);
		}

		t = (TextView) findViewById(R.id.time_current);

		if (t != null) {
			t.setTextColor(primaryColor);
		}

		v = (ImageView) findViewById(R.id.prev);

		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);

		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);

		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);

		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView) findViewById(R.id.time_total);

		if (t != null) {
			t.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and a ringtone has a phone radio. Each failure shows its own
	 * toast. On success SetRingtoneService receives the item, folder and type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed without a phone radio. Only
						// TYPE_RINGTONE needs one.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(this,
									SetRingtoneService.class);
							setRingtoneIntent.putExtra(
									"com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra(
									"com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setRingtoneIntent.putExtra(
									"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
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
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Updates the control bar from player broadcasts, but only while the service holds this
	 * screen's playlist. Broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track. Non-empty text that arrives while the service
					// is Stopped blanks the title, unless the title currently reads no_track.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState playerState = audioService.getPlaybackState();

							if (playerState == AudioService.PlaybackState.Stopped) {
								if (statusText != null
										&& !statusText.equals(getString(R.string.no_track))) {
									trackTitle = "";
								}
							}
						}
					}

					setTrackTitle(trackTitle);
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

					// valueOf throws if the extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);

					// The time label blinks after Paused, and stays steady in Playing, Stopped
					// and Preparing.
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);

							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayButtons(false);

							if (blinkRunner != null) {
								blinkRunner.start();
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

							updatePlayButtons(false);

							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayButtons(true);

							if (blinkRunner != null && currentTimeView != null) {
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
					}

					// The list is redrawn after every state change, so row indicators follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED replace the playlist with the manager's current
	 * one, reapply the stored modes, merge it into the service and refresh the list. NOT_LOADED
	 * falls back to expanding from resources. ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no list or holds the same list as the old one, and then the new list is pushed
				// to the service below.
				boolean sameServicePlaylist = audioService != null && (audioService
						.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Audio282724_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list, now carrying the merged index and modes, is written back
					// through the manager.
					savePlaylist();

					if (sameServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restarts the blink when the merged list is paused, as onServiceConnected
					// does.
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService
								.getPlaybackState();

						if (state == AudioService.PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.start();
							}
						}
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameServicePlaylist = audioService != null && (audioService
						.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Audio282724_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a playlist came back, so the spinner always stops after an
				// expansion.
				hideRefreshAction();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivatra.sdfawertasdafasd.Audio282724.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

					// Only ERROR_EXPANDING changes the UI. Other statuses are ignored.
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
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

	/**
	 * Background pass that aligns cache records with files and playback. It marks downloads as not
	 * downloaded when storage is unavailable or the file is gone, starts queued downloads when
	 * auto-download is on, and sets the current track's record to PLAYING, STREAMING or PAUSED.
	 * PLAYING or STREAMING records for other tracks become STOPPED. onPostExecute redraws the list
	 * if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio282724 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modifiedCache = false;

			// Does nothing without both a playlist and a cache service, and then returns false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's item.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					// isCancelled is checked for each track, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String fromUri = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);

							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								if (cacheItem.downloaded) {
									// A record stays downloaded only if storage is available and a
									// file exists at the cache path.
									if (!autoDelete || activity.audioCacheService == null || fromUri == null
											|| fromUri.length() <= 0
											|| !new File(activity.audioCacheService.getFilePath(fromUri))
											.exists()) {
										activity.audioCacheService.setDownloaded(
												fromUri, false);
										modifiedCache = true;
									}
								}

								CacheItem.CacheState itemState = cacheItem.state;

								// A QUEUED item with auto-download on starts a download. In all
								// other cases, a PLAYING or STREAMING record that is not the
								// current track becomes STOPPED.
								if (!autoDownload
										|| itemState != CacheItem.CacheState.QUEUED) {
									if (itemState == CacheItem.CacheState.PLAYING
											|| itemState == CacheItem.CacheState.STREAMING) {
										if (!currentPlaylist || !currentTrack) {
											activity.audioCacheService.setStatus(
													fromUri,
													CacheItem.CacheState.STOPPED);
											modifiedCache = true;
										}
									}
								} else {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves it
							// unchanged.
							if (currentPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.STREAMING);
										modifiedCache = true;
									} else {
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.PLAYING);
										modifiedCache = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
											fromUri, CacheItem.CacheState.PAUSED);
									modifiedCache = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the downloaded flags are checked.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							if (activity.audioCacheService.hasItem(fromUri)
									&& activity.audioCacheService.getItem(fromUri).downloaded) {
								if (!autoDelete
										|| activity.audioCacheService == null
										|| fromUri == null
										|| fromUri.length() <= 0
										|| !new File(
										activity.audioCacheService
												.getFilePath(fromUri))
										.exists()) {
									activity.audioCacheService
											.setDownloaded(fromUri, false);
									modifiedCache = true;
								}
							}
						}
					}
				}
			}

			// Boxed so that onPostExecute can cast the Object result.
			return new Boolean(modifiedCache);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modifiedCache = (Boolean) result;

			// A cancelled task skips the redraw.
			if (!isCancelled() && modifiedCache) {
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
}
