/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView and drives playback through a
 * bound AudioService, keeping the activity's Playlist and the service's Playlist in step. An
 * expandable playlist is requested from Audio282779_PlaylistManager, which replies with broadcasts
 * that PlaylistManagerReceiver turns into a new adapter list and a merge into the service; any
 * other playlist is built at once from resource arrays. onStart binds the service and registers
 * three receivers, and onStop unbinds and unregisters them. Track details, ringtone setting,
 * downloads and shuffle or repeat changes start from the row context menu, the options menu and
 * the transport buttons, and shuffle and repeat modes are stored in shared preferences.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivatra.sdfawertasdafasd.AudioService.PlaybackState;
import com.mivatra.sdfawertasdafasd.Playlist.AdvanceReason;
import com.mivatra.sdfawertasdafasd.Playlist.PlaylistSource;
import com.mivatra.sdfawertasdafasd.Playlist.PlaylistExpander;
import com.mivatra.sdfawertasdafasd.Playlist.ShuffleMode;
import com.mivatra.sdfawertasdafasd.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the adapter's row and
 * context-menu listener, so every control on the screen routes back into the methods below.
 */
public class Audio282779 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;

	/**
	 * Shared by all instances because it is static; isParentReachable asks it whether the
	 * "material" parent can be navigated to.
	 */
	private static AndromoActivity.NavigationChecker sActivityHelper = new AndromoActivity.NavigationChecker();

	/**
	 * These three codes mark which sound slot a request targets. They travel as permission request
	 * codes, as pendingRequestCode across the write-settings screen, and as the switch keys that
	 * pick a RingtoneManager type.
	 */
	private static final int SETRINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int SETNOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int SETALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Kept apart from the values 1 to 3 so onActivityResult can tell the write-settings screen's
	 * result from any other activity result.
	 */
	private static final int REQUEST_CODE = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils.getAppNameResId, and the share
	 * paths pass it back to ColorUtils.getAppName for the fallback share text.
	 */
	int defaultRingtoneType;
	/**
	 * Scroll offset of the track-info dialog, saved across recreation so the description reopens
	 * where the user left it.
	 */
	int trackInfoScrollY;

	/**
	 * -1 in both fields means no request is pending. The type field holds the playlist position of
	 * the chosen row, not a RingtoneManager type; that type is derived from the code when
	 * setRingtone runs.
	 */
	private int pendingRequestCode;
	private int pendingRequestType;

	private PlayerType streamMode;

	/**
	 * The two text and icon colors start at a translucent white and are replaced by
	 * applyThemeColors. The shuffle and repeat indicators use the text color for an active mode
	 * and the icon color for an inactive one.
	 */
	private int toolbarColor;
	private int toolbarTextColor;
	private int toolbarIconColor;

	/**
	 * The constructor sets all five flags to true. Each one gates both the context-menu entry and
	 * its handler in onContextItemSelected.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareActionVisible;

	/**
	 * serviceBindRequested stops onStart from calling bindService again while a bind is still
	 * waiting for onServiceConnected; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheServiceBound;

	/**
	 * These fields hold the content of the track-info dialog. onSaveInstanceState writes them and
	 * onCreate reads them back, so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Written from the stream fetch callback, hence volatile. isNewStatus compares a stream URL
	 * with it, and an equal value makes later lookups skip the network fetch.
	 */
	volatile String lastBad7Html;
	/**
	 * Non-null while a track-info lookup is in progress. It is saved under "GettingTrackInfo" so
	 * the lookup can restart for the same item after recreation.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running lookup task. onDestroy cancels it, and so does cancelling the progress dialog.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu sees the
	 * flag and starts the progress action once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * True when the track arrays need expanding by the playlist manager, which decides between
	 * background loading and a list built from resources.
	 */
	private boolean playlistIsExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheSession playlistLoader;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Mirrors the text last shown as the track title, so it can be saved and restored and so stop
	 * handling can tell whether the title shows the "no track" text.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast toast;

	private boolean activityPaused;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and then clears the
	 * flag.
	 */
	private boolean refreshPending;

	/**
	 * Current blink phase. The blinker flips it after each tick, so consecutive ticks alternate
	 * the time view between hidden and shown.
	 */
	private boolean progressBlinkOn;
	private BlinkTimer progressBlinker;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity; the
	 * track-info callbacks use it to reach the UI.
	 */
	private final Handler handler;
	private Runnable progressUpdater;

	private int displayRotation;

	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;

	/**
	 * Builds the service connections, the blink tick and the progress poller before onCreate runs.
	 * The view fields stay null until the lazy lookups find them.
	 */
	public Audio282779()
	{
		defaultRingtoneType = -1;

		pendingRequestCode = -1;
		pendingRequestType = -1;

		streamMode = PlayerType.STREAM;

		toast = null;

		toolbarTextColor = 0xdfffffff;
		toolbarIconColor = 0xdfffffff;

		serviceBound = false;
		serviceBindRequested = false;
		ringtoneEnabled = true;
		notificationSoundEnabled = true;
		alarmSoundEnabled = true;
		shareEnabled = true;
		shareActionVisible = true;

		progressBlinkOn = false;
		handler = new Handler();

		displayRotation = -1;

		// On connect, the service's playlist is reconciled with the activity's. If the service has
		// none, it receives ours without autoplay. If it holds the same list, the activity adopts
		// the service's object. Otherwise the service keeps playing its other list untouched.
		audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder must be a ServiceBinder; any other binder makes this cast throw.
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

				serviceBound = true;

				// Called first so the seek bar, times and play or pause buttons reflect the
				// service as soon as the reference exists.
				updateSeekBar();
				if (audioService.getPlaybackState() == PlaybackState.Paused)
					startProgressBlink();

				if (playlist != null && audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(serviceList))
					{
						// Adopting the service's instance means both sides share one Playlist
						// object, so an index change made by either one is seen by the other; the
						// adapter is pointed at the same object.
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
					// Handles a play request that was waiting for the connection; track 0 is
					// started and the flag is cleared so it fires once.
					if (refreshPending)
					{
						playTrackAt(0);
						refreshPending = false;
					}
				}

				// Refreshed after connecting because loadShuffleMode and loadRepeatMode can fall
				// back on the service's modes.
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}

		};

		// On connect, the cache service gets a load request for the activity's cache file. On
		// disconnect, the bound flag and playlistLoader are cleared.
		cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

				cacheServiceBound = true;

				cacheService.queueLoad("Audio282779_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheServiceBound = false;

				playlistLoader = null;
			}

		};

		// Tick body for the paused-state blink. progressBlinkOn starts false, so the first tick
		// hides the time, the second shows it, and so on until stopProgressBlink.
		progressBlinker = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					if (progressBlinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);

					progressBlinkOn = !progressBlinkOn;
				}
			}

		});

		// Polls the service once a second. It re-posts itself only while isPlaying is true, so the
		// loop ends by itself after a pause or stop and updateSeekBar has to restart it.
		progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();
						// -1 is the service's value for an unknown position; the text then falls
						// back to "0:00" instead of a formatted time.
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
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}

		};

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		playlist = null;
		playlistLoader = null;
		audioService = null;
		cacheService = null;

		trackTitleView = null;
		currentTimeView = null;
		seekBar = null;
		playButton = null;
		pauseButton = null;
	}

	/**
	 * Inflates the controls, wires buttons and the list, restores saved state, then either starts
	 * a playlist load or builds a fixed playlist at once, and finally applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio282779_activity_title);

		// The stub is optional in the layout. An inflated id of -1 keeps whatever id the inflated
		// layout's root already has.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are looked up only if not already cached, and each listener is attached only
		// when the view exists in the layout.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The recycler must exist in audio_main; later code uses recyclerView without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; recreation builds a new instance, so the lookup runs again.
		if (defaultRingtoneType == -1)
			defaultRingtoneType = ColorUtils.getAppNameResId(this);

		boolean gettingTrackInfo = false;

		// Restores the track-info and refresh-progress state written by onSaveInstanceState; the
		// keys here must match the ones used there.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			// A restored item means a lookup was running; gettingTrackInfo then keeps the cache
			// max age at 0 below.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title text at once, so the controls don't show a blank title before the
			// service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list.
		if (!Audio282779_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio282779_track_types, R.array.Audio282779_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// 86400000 is 24 × 60 × 60 × 1000, the number of milliseconds in one day. While
				// the track-info dialog is showing or loading, 0 is passed instead.
				long maxAgeMillis = 0;

				if (!showingTrackInfo && !gettingTrackInfo)
					maxAgeMillis = 86400000; // # milliseconds in a day

				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// not a dynamic list, no need to load
				PlaylistExpander expander = new PlaylistExpander(this);
				// The key, the resource arrays and the stored modes define the fixed list;
				// ownerClassName tags the list with this activity's class.
				expander.key = "Audio282779/playlist_768762_703316_282779";
				expander = expander.fromResources(this, R.array.Audio282779_track_files,
					R.array.Audio282779_track_titles,
					R.array.Audio282779_track_descriptions,
					R.array.Audio282779_track_types);

				// AUTOMATIC marks the source, and stored shuffle and repeat modes are copied in so
				// the built list starts in the user's last modes.
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes the expandable flag, whereas a
			// recreation keeps the restored values.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio282779_track_types, R.array.Audio282779_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// Restarts the progress action for an expansion already running, since the menu item
			// from before recreation is gone.
			if (Audio282779_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Keep receiving Media Volume (Music Volume) hardware button presses
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into contentAdLayout.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is stored when available; -1 remains if there is no display.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks for colors from the toolbar theme; onToolbarSwatchReady calls again later with a
		// swatch color.
		applyThemeColors(-1);
	}

	/**
	 * Binds the audio service and registers the three receivers; onStop undoes each of these, so
	 * every start has a matching stop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reread on each start so a changed preference applies after returning to the screen.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			// The START action and a player type of 0 go to the service; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receives playback state, position, now-playing text, track changes and errors from the
		// service.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Receives the result of SetRingtoneService, which setRingtone starts.
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Receives the load, expand, save and error results of the playlist manager; the action
		// strings must match those the manager sends.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Refreshes the controls from a service reference still held from an earlier start, before
		// the new bind completes.
		updateSeekBar();
	}

	/**
	 * After a stop, the playlist may have changed in the background. EXPANDED status reruns the
	 * expansion, and SAVED status reloads the stored list with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdHelper.refreshAds();
			PlaylistStatus status = Audio282779_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The list scroll position and playback state are written on every pause, so
	 * refreshPlaylistAdapter can scroll back after recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();
		activityPaused = false;
	}

	/**
	 * Tears down in this order: save the playlist, cancel the cache sync, unbind, unregister the
	 * receivers, drop cached views and collapse the progress action.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is saving or expanding, so it does not write over
		// that work.
		if (playlistIsExpandable && !Audio282779_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bind flags are cleared so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Each receiver is nulled after unregistering so onStart creates and registers a new one.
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

		// Dropping trackTitleView makes the next updateSeekBar rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Stops the blink timer and cancels any track-info lookup so no callback reaches this
	 * destroyed instance; the service reference is dropped last.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		progressBlinker.stop();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityPaused = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Type and title names reported to the analytics layer in the superclass.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio282779_activity_title);
	}

	/**
	 * Builds the event name "audio_event" from the activity type string.
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A base color of -1 means no swatch color, so the controls' background is left as is; the
	 * text color goes on to applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int swatchTextColor)
	{
		if (baseColor != -1)
		{
			toolbarColor = baseColor;
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(swatchTextColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The group id carries the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share) and the item id carries the row position; onContextItemSelected decodes
	 * both.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		// Rows outside the playlist get no menu at all; a valid row with a null item still gets
		// the sound and share entries but no track-info entry.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only when the device reports telephony.
			if (ringtoneEnabled && hasTelephony())
				contextMenu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				contextMenu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				contextMenu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextMenu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Inflates the options menu, then shows or removes the share and refresh actions according to
	 * the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int shareIconResourceId = R.drawable.ic_share_black_24dp;
					shareMenuItem.setIcon(shareIconResourceId);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so showRefreshAction and hideRefreshAction can expand or
		// collapse its action view; a request that came before the menu existed is applied here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the superclass's three-argument overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Options menu dispatcher. Items not consumed here fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			// The scroll position is saved before expanding, so the list can return to it when the
			// new list arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				consumed = true;
				break;

			// Share text comes from the service's now-playing text plus the shareable URI of its
			// current item. Without a service track, it uses the label of the playlist's current
			// item. If both are empty, it says the user is listening to the app name.
			case R.id.share:
				{
					String shareText = "";
					if (audioService != null && audioService.hasTrack())
					{
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, trackTitle);
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasShareableUri())
						{
							if (shareText.length() > 0)
								shareText = shareText + " ";
							shareText = shareText + audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						shareText = trackLabel(playlist.getCurrentItem());

					// Example: with no service track and a current index of -1, shareText stays
					// empty and becomes the listening_to string with the app name.
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultRingtoneType));

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}

				consumed = true;
				break;

			// Both shuffle cases leave consumed false, so the superclass also receives the
			// selection after the mode is changed here.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);

				consumed = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);

				consumed = false;
				break;

			// Repeat changes apply only when a playlist exists; without one, the item goes to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);

					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					consumed = true;
				}
				break;

			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				consumed = true;
				break;
		}

		// Short-circuit: the superclass runs only when the switch did not consume the item.
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu is
	 * about to show, so the menu follows changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				ShuffleMode shuffleMode = loadShuffleMode();

				MenuItem menuItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				// OFF is the starting value, so a mode missing from the switch still checks the
				// "off" item.
				RepeatMode repeatMode = loadRepeatMode();

				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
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

				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates the two managed dialogs. The progress dialog cancels the running lookup when
	 * dismissed, and the info dialog clears showingTrackInfo on OK or cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// The fetch itself starts in onPrepareDialog, not here, so a recreated progress dialog
			// also restarts the lookup.
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// After cancelling, removeDialog discards the dialog instead of hiding it, so the
				// next lookup builds and prepares a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}

				});
				break;

			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}

						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}

						})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Set when the info dialog is created; null until then, which the fill and save code check.
	 */
	private View trackInfoView;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes every key that onCreate reads. The lookup item is stored only while one is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise the stored field value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Fills the info dialog from the trackInfo fields and, for the progress dialog, starts the
	 * matching lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each detail section (artist, album, year, stream status, description) shows its heading,
		// rule and text only when the value is non-empty, and sets all three to GONE otherwise.
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the new text is laid out;
						// scrolling before layout would have no content height to scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Fetching starts here rather than in onContextItemSelected, so reshowing the dialog
			// after recreation restarts the lookup for the item restored from saved state. Streams
			// go to MetadataFetchTask, assets to AssetInfoTask, and everything else to RemoteInfoTask.
			final AudioItem audioItem = pendingTrackInfoItem;
			// A null item means nothing to fetch, for example a reshown dialog whose lookup was
			// cancelled; that case is handled in the else branch.
			if (audioItem != null)
			{
				// Live streams get stream details rather than tag data. isNewStatus returns false
				// for a null URL or one equal to lastBad7Html, and the item is then shown with
				// empty details without a fetch.
				if (audioItem.type.isLiveStream())
				{
					String streamUrl = audioItem.uri;
					if (isNewStatus(streamUrl))
					{
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask.LoadCallback trackInfoListener = new MetadataFetchTask.LoadCallback()
						{
							@Override
							public final void onResult(ShoutcastInfo trackDetails)
							{
								// The listener reports the captured item, so the title shown is
								// the one the user picked.
								showTrackInfo(audioItem, trackDetails);
							}

							@Override
							public final void onError(String text, int code)
							{
								// For codes -3 and -1, the error text is stored; a later lookup
								// whose stream URL equals that text skips the network.
								if (code == -3 || code == -1)
									lastBad7Html = text;
							}

						};

						// Stored in trackInfoTask so onDestroy or the progress dialog's cancel can
						// stop it.
						MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);

						trackInfoTask = metadataTask;

						metadataTask.execute(streamUrl);
					}
					else
					{
						// ShoutcastInfo.empty() makes showTrackInfo take its plain branch: the
						// item title only and an empty status block.
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;

					// Tag-based callback for non-stream items. It clears the task state, removes
					// the progress dialog and fills the fields; a null result leaves artist, album
					// and year empty.
					TrackInfoCallback asyncListener = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfo(TrackInfo trackDetails)
						{
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
							trackInfoArtist = trackDetails != null ? trackDetails.artist : "";
							trackInfoAlbum = trackDetails != null ? trackDetails.album : "";
							trackInfoYear = trackDetails != null ? trackDetails.year : "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}

					};

					// Bundled assets are opened as file descriptors from the APK; other items go
					// to RemoteInfoTask with their URI.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(asyncListener);
						this.trackInfoTask = assetTask;

						try
						{
							String assetFile = audioItem.uri;
							// The path is folder + "/" + uri unless the folder is null or empty.
							// For example, folder "Audio282779/playlist_768762_703316_282779" with
							// uri "song.mp3" opens
							// "Audio282779/playlist_768762_703316_282779/song.mp3".
							String audioFolder = playlist != null ? playlist.folder : "Audio282779/playlist_768762_703316_282779";
							if (audioFolder != null && !"".equals(audioFolder))
								assetFile = audioFolder + "/" + assetFile;
							AssetFileDescriptor fd = getAssets().openFd(assetFile);
							assetTask.execute(fd);
						}
						catch (IOException e)
						{
							// If the asset can't be opened, the task never runs. The dialog still
							// opens, with the item's title and description and no tag data.
							e.printStackTrace();

							this.trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(audioItem, ShoutcastInfo.empty());
									}

								});
						}
					}
					else
					{
						RemoteInfoTask itemInfoTask = new RemoteInfoTask(asyncListener);

						this.trackInfoTask = itemInfoTask;

						itemInfoTask.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// Removal is posted so it runs after the current show call returns, not while this
				// dialog is being prepared.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}

					});
			}
		}
	}

	/**
	 * True only for a non-null value that differs from the last stored error text.
	 */
	private boolean isNewStatus(String status)
	{
		return (status != null && !status.equals(lastBad7Html));
	}

	/**
	 * Can run on a background callback, so the field writes and dialog calls are posted to the
	 * handler. The task and pending item are cleared at once so a later save does not restart the
	 * lookup.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackDetails)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// The comparison with ShoutcastInfo.empty() is by reference. Only details that
					// are neither null nor that result fill the stream status block.
					if (trackDetails != null && trackDetails != ShoutcastInfo.empty())
					{
						// With a song title, the dialog title becomes the item title, a blank line
						// and the song title; without one, it is the item title alone.
						String newline = System.getProperty("line.separator");

						StringBuilder titleStringBuilder = new StringBuilder();
						if (trackDetails.getSongTitle().length() > 0)
						{
							titleStringBuilder.append(item.title);
							titleStringBuilder.append(newline);
							titleStringBuilder.append(newline);
							titleStringBuilder.append(trackDetails.getSongTitle());
						}
						else
							titleStringBuilder.append(item.title);
						trackInfoTitle = titleStringBuilder.toString();

						StringBuilder stringBuilder = new StringBuilder();

						// A non-zero status reads as online. The block then lists current and
						// unique listeners, peak, maximum and bitrate, one per line.
						if (trackDetails.status != 0)
							stringBuilder.append(getString(R.string.metadata_status_online));
						else
							stringBuilder.append(getString(R.string.metadata_status_offline));
						stringBuilder.append(newline);

						stringBuilder.append(getString(R.string.metadata_current_listeners, trackDetails.currentListeners, trackDetails.uniqueListeners));
						stringBuilder.append(newline);

						stringBuilder.append(getString(R.string.metadata_peak_listeners, trackDetails.peakListeners));
						stringBuilder.append(newline);

						stringBuilder.append(getString(R.string.metadata_max_listeners, trackDetails.maxListeners));
						stringBuilder.append(newline);

						stringBuilder.append(getString(R.string.metadata_bitrate, trackDetails.bitrate));

						trackInfoShoutcast = stringBuilder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream items carry no tag data, so artist, album and year are cleared while
					// the item's own description is shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewStatus(item.uri);
				}

			});
		}
	}

	/**
	 * SEQUENTIAL and any unknown mode reset the shuffle icon and tint it with the icon color.
	 * SHUFFLE keeps the current drawable and uses the text color to mark the mode as active.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicatorView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, updates the
	 * indicator, stores the mode and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only if its order differs from the local one. When
			// both are the same adopted object, the local shuffle above has already changed it, so
			// it is not shuffled twice.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null ||
				!servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is stored by enum name and read back with valueOf. Renaming a ShuffleMode
		// constant makes a stored value throw IllegalArgumentException.
		SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());

				preferencesEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the text
	 * color as active, while OFF and unknown values use the icon color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatIndicatorView.setColorFilter(colorPrimary);
					repeatIndicatorView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode first so its playback rules change at once; the local
	 * playlist, indicator and stored "REPEAT_MODE" follow.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());

				preferencesEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener okCancelEditorListener)
	{
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setMessage(message);
		confirmDialogBuilder.setPositiveButton(android.R.string.ok, okListener);
		confirmDialogBuilder.setNegativeButton(android.R.string.cancel, okListener);
		confirmDialogBuilder.setOnCancelListener(okCancelEditorListener);

		AlertDialog confirmDialog = confirmDialogBuilder.create();
		confirmDialog.show();
	}

	/**
	 * True only when the service reference exists, a playlist is loaded and the service's list
	 * isSameAs ours. Broadcasts and transport controls for other lists are ignored or handled
	 * locally based on this check.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of the play and pause buttons. A playing service counts only when it is
	 * playing this playlist, so another list's playback leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isServicePlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);
		return hasPermission;
	}

	/**
	 * Remembers the request and asks the user to open the system write-settings screen for this
	 * package. The screen's result comes back to onActivityResult under REQUEST_CODE; any other
	 * button or a cancel drops the pending request.
	 */
	private void showWriteSettingsDialog(int requestCode, int requestType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		DialogInterface.OnClickListener showWriteSettingsButtonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						startActivityForResult(permissionIntent, Audio282779.REQUEST_CODE);
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}

		};

		DialogInterface.OnCancelListener showWriteSettingsCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}

		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), showWriteSettingsButtonListener, showWriteSettingsCancelListener);
	}

	/**
	 * Back from the write-settings screen: if the grant is now present, the stored request
	 * continues to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
					pendingRequestType != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of the sound-setting chain, after write-settings. requestType is the playlist
	 * position. Without storage permission, a rationale dialog or a direct request follows, and
	 * the answer arrives in onRequestPermissionsResult with the same code.
	 */
	private void requestRingtonePermission(int requestCode, int requestType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;

		// The pending fields are stored first because the permission answer is asynchronous and
		// its handler reads the position from pendingRequestType.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				DialogInterface.OnClickListener showRequestPermissionButtonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio282779.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}

				};

				DialogInterface.OnCancelListener showRequestPermissionCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}

				};

				showConfirmDialog(getString(R.string.file_save_permission_request), showRequestPermissionButtonListener, showRequestPermissionCancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted

			switch (requestCode)
			{
				// Example: code 2 with position 5 calls setRingtone(5,
				// RingtoneManager.TYPE_NOTIFICATION).
				case SETRINGTONE_PERMISSION_REQUEST_CODE:
					setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
					break;

				case SETNOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
					setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SETALARM_SOUND_PERMISSION_REQUEST_CODE:
					setRingtone(requestType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * On a grant, the remembered position is set as the matching sound type. The pending fields
	 * are cleared for every code, including ones handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SETRINGTONE_PERMISSION_REQUEST_CODE:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted

						setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case SETNOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted

						setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case SETALARM_SOUND_PERMISSION_REQUEST_CODE:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted

						setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after the switch, so a denied or cancelled request leaves nothing pending.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * One Toast object is reused, so a new message replaces the text on screen instead of queueing
	 * behind the previous toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Derives the text color from the swatch, or from the toolbar theme when the swatch is -1. The
	 * icon color is the theme's secondary text color, with the text color passed in, or the text
	 * color itself when there is no toolbar theme. Both are then applied to every control that
	 * exists.
	 */
	private void applyThemeColors(int swatchTextColor)
	{
		if (swatchTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
			toolbarTextColor = swatchTextColor;

		// Set before the theme lookup so the icon color equals the text color when the theme
		// attribute resolves to 0.
		toolbarIconColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(toolbarTextColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(toolbarTextColor);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(toolbarTextColor);
	}

	/**
	 * Decodes the group id into an action and the item id into a playlist position. Actions 1 to 6
	 * come from onCreateTrackContextMenu; 11 to 19 download, cancel, play, pause, stop, rewind or
	 * delete the row's track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items built in onCreateTrackContextMenu use the list position as item id and the action as
		// group id. An id of -1 belongs to some other menu and goes to the superclass.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		// Known groups count as consumed even when their guard stops them; only unknown groups ask
		// the superclass.
		boolean consumed = true;
		switch (item.getGroupId())
		{
			// Without the write-settings grant, the dialog runs first and the chain continues
			// through onActivityResult; with it, the chain goes straight to the storage-permission
			// step.
			case 1:
				if (ringtoneEnabled)
					if (canWriteSettings())
						requestRingtonePermission(SETRINGTONE_PERMISSION_REQUEST_CODE, position);
					else
						showWriteSettingsDialog(SETRINGTONE_PERMISSION_REQUEST_CODE, position);
				break;

			case 2:
				if (notificationSoundEnabled)
					if (canWriteSettings())
						requestRingtonePermission(SETNOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
					else
						showWriteSettingsDialog(SETNOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
				break;

			case 3:
				if (alarmSoundEnabled)
					if (canWriteSettings())
						requestRingtonePermission(SETALARM_SOUND_PERMISSION_REQUEST_CODE, position);
					else
						showWriteSettingsDialog(SETALARM_SOUND_PERMISSION_REQUEST_CODE, position);
				break;

			// Shares the row's own label, not the service's current track.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String trackLabel = trackLabel(audioItem);
							if (trackLabel.length() == 0)
								trackLabel = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultRingtoneType));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;

			// The item is stored before showDialog, because onPrepareDialog reads
			// pendingTrackInfoItem to decide what to fetch.
			case 6:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			// Downloads only non-stream items that allow it. The bound cache service is called
			// directly if present; otherwise a DOWNLOAD intent starts the service. Group 11 asks
			// for autoplay and group 12 does not.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
							startService(intent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, false);
						else
						{
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancel works only through a bound cache service; there is no intent fallback here.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;

			// Groups 14 and 15 both start the row's track through playTrackAt.
			case 14:
				playTrackAt(position);

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(position);

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the service's current track in this same
			// playlist; other rows are ignored.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isPlayingItem)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isPlayingItem)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Rewind seeks the service to 0 when the row is playing, and in both cases resets the
			// cache service's saved progress to 0 if bound. The rows are redrawn so the cleared
			// progress shows.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean refreshList = false;
					boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isPlayingItem)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(position), 0);
						refreshList = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						refreshList = true;
					}

					if (refreshList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the row's cached file through the bound cache service, or through a DELETE
			// intent when not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				consumed = super.onContextItemSelected(item);
				break;
		}
		return consumed;
	}

	/**
	 * Transport button handler. Play hands the playlist to the service and starts at its current
	 * index; pause and stop send the matching service actions. Previous and next go to the service
	 * when it plays this list, and otherwise only move the local cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					{
						// The playlist is handed over on each press, so the play action always
						// refers to this activity's list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
							trackIndex = playlist.getCurrentIndex();
						intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
						startService(intent);

						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}

			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}

			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}

			else if (viewId == R.id.prev)
			{
				// When the service is on another list or unbound, the local current index moves
				// and the rows are redrawn, with no playback.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			else if (viewId == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode, not
				// the playlist's field.
				ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager to read the stored JSON playlist no older than maxAgeMillis. The reply
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent playlistIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.LOAD",
			null, this, Audio282779_PlaylistManager.class);

		final String PLAYLIST_FILENAME = "Audio282779_playlist.json";

		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(playlistIntent);
	}

	/**
	 * Looks up the seek bar on each call and enables it only when the service plays this playlist.
	 * With a track, it sets the range, the times and the title, and restarts the one-second poller
	 * while playing. It then installs the drag listener and syncs the play and pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// A disabled bar means the times shown don't belong to this list.
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The bar's range equals the service's duration, so positions from the service
					// and from drags share one scale.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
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
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Restarts the poller, which stops itself whenever playback is not running.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Drags seek the service only while it plays this list, but the time
							// text follows the thumb in any case.
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Both time setters look up their view once and do nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Builds a share label as "title (album, artist, year)", leaving out empty parts, adds the URI
	 * if shareable, and wraps the whole in the listening_to string. Example: title "Song", album
	 * "LP", artist "Band" and no year give "Song (LP, Band)".
	 */
	private String trackLabel(AudioItem audioItem)
	{
		String trackArtistAlbum = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;

				boolean trackIsAtAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean trackIsByArtist = trackArtist != null && trackArtist.length() > 0;
				boolean trackInYear = trackYear != null && trackYear.length() > 0;
				// Parentheses are added only if at least one of album, artist or year is
				// non-empty; otherwise the title stands alone.
				if (trackIsAtAlbum || trackIsByArtist || trackInYear)
				{
					trackArtistAlbum = trackTitle + " (";
					if (trackIsAtAlbum)
					{
						trackArtistAlbum += trackAlbum;
						if (trackIsByArtist)
							trackArtistAlbum += ", " + trackArtist;
						if (trackInYear)
							trackArtistAlbum += ", " + trackYear;
					}
					else if (trackIsByArtist)
					{
						trackArtistAlbum += trackArtist;
						if (trackInYear)
							trackArtistAlbum += ", " + trackYear;
					}
					else if (trackInYear)
					{
						trackArtistAlbum += trackYear;
					}
					trackArtistAlbum += ")";
				}
				else
					trackArtistAlbum = trackTitle;

				if (audioItem.hasShareableUri())
				{
					if (trackArtistAlbum.length() > 0)
						trackArtistAlbum += " ";
					trackArtistAlbum = trackArtistAlbum + audioItem.uri;
				}
			}
			else
			{
				// An item without a title falls back to its URI, or to an empty string when the
				// URI is empty too.
				trackTitle = "";
				trackTitle = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : trackTitle;
				trackArtistAlbum = trackTitle;
			}
		}

		// A null item still yields the listening_to string, formatted with an empty label.
		String trackTitle = getString(R.string.listening_to, trackArtistAlbum);

		return trackTitle;
	}

	/**
	 * Stores the text in statusText before showing it, so it survives recreation even when the
	 * view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Builds a skeleton playlist with the key and stored modes, registers it with the manager, and
	 * sends the resource array ids for the manager to expand and then save. The result arrives as
	 * PLAYLIST_EXPANDED or as ERROR.
	 */
	private void expandPlaylist()
	{
		// while the playlist service is working, start a progress indicator

		Intent playlistIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio282779_PlaylistManager.class);

		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.key = "Audio282779/playlist_768762_703316_282779";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Playlist playlist = playlistExpander.build();

		// Registered before startService so the manager finds the skeleton when it handles the
		// EXPAND intent.
		Audio282779_PlaylistManager.setCurrentPlaylist(playlist);

		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282779_track_files);
		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282779_track_titles);
		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282779_track_descriptions);
		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282779_track_types);

		final String PLAYLIST_FILENAME = "Audio282779_playlist.json";

		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		// Starts the progress action, or defers it until the menu exists.
		showRefreshAction();
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then asks it to write the
	 * JSON file that startPlaylistLoad reads.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.action.SAVE",
			null, this, Audio282779_PlaylistManager.class);

		final String PLAYLIST_FILENAME = "Audio282779_playlist.json";

		playlistIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Set before the service is started for the same reason as in expandPlaylist.
		Audio282779_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}

	/**
	 * Returns the stored repeat mode, defaulting to OFF. valueOf either returns a constant or
	 * throws, so the fallback to the playlist's or service's mode runs only if
	 * getSharedPreferences returns null.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			{
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the new playlist. It then scrolls
	 * to the row saved by savePlaylistPosition and handles a waiting play request.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_audio282779));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}

			// getPreferences uses the activity's own file, the same one savePlaylistPosition
			// writes "listIndex" to.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (refreshPending)
				if (playlist != null && audioService != null)
				{
					boolean serviceListIsSame = playlist.isSameAs(audioService.getPlaylist());
					// The waiting request plays track 0 only if the service is stopped, or paused
					// on a different list; playback of this same list is left alone, but the flag
					// is cleared either way.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !serviceListIsSame))
					{
						playTrackAt(0);
					}
					refreshPending = false;
				}
		}
	}

	/**
	 * Sets the playlist's current index, then plays that row through the service. The item comes
	 * from the adapter, so nothing plays before refreshPlaylistAdapter has created one.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// recyclerView must exist here; playTrackAt is reached only after onCreate has set it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);

				startService(intent);

				trackTitleView = null;

				// The play intent is reused for binding if the connection was lost, so the
				// connection callback can restore the controls; when bound, the controls are
				// refreshed at once.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * Row tap from the adapter; negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);

			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Hands a newly loaded or expanded list to the service without losing its place. If the
	 * service holds a different list, the method returns without handing it over. Otherwise the
	 * playing track's index is found in the new list and the playback state is copied.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// keep the same tracks
				if (!servicePlaylist.matches((Object)playlist))
				{
					// A service playing a list that isSameAs does not match keeps its own list;
					// the method returns before setPlaylist.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's index is trusted only if the item at that index is still its
					// current item; otherwise the new list is searched by item, then by URI.
					// Example: the service is on index 3 but that slot no longer holds its current
					// item X, and X sits at 5 in the new list, so index 5 is set.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentTrack = -1;
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// Copying the state keeps the new list's playbackState in line with what the
				// service is actually doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's list, reapply
	 * the stored modes, merge it into the service and refresh the list. LOADED also saves the list
	 * and refreshes the seek bar and blink. EXPANDED, and an ERROR carrying ERROR_EXPANDING, stop
	 * the progress action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean startPlayback = false;

				// Computed before the playlist field is replaced, so it compares the service with
				// the old list. It is true when the service has no list or plays the old one.
				boolean startAtCurrentTrack = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				if (startAtCurrentTrack)
					startPlayback = true;

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				// The manager passes the list through a static slot, not through the intent; a
				// null slot leaves everything unchanged.
				Playlist newPlaylist = Audio282779_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Writes the loaded list back, with its modes now applied.
					savePlaylist();

					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist())
					{
						PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == PlaybackState.Paused)
							startProgressBlink();
					}
				}
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing stored or too old: build it again through expansion.
				expandPlaylist();
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean startPlayback = false;

				boolean startAtCurrentTrack = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				if (startAtCurrentTrack)
					startPlayback = true;

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio282779_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (startPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivatra.sdfawertasdafasd.Audio282779.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

	/**
	 * Starts the refresh progress by expanding the refresh item's action view. If the menu has not
	 * been created, the flag makes onCreateOptionsMenu start it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true; // set action view when we create the action
	}

	// The track-info helpers' view steps: onPrepareDialog fills the dialog from the trackInfo
	// fields.
	static void refreshTrackInfo(Audio282779 owner)
	{
	}

	static void bindTrackInfoViews(Audio282779 owner)
	{
	}

	/**
	 * Clears the flag even when the item is missing, so a later menu creation does not show a
	 * stale progress action.
	 */
	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException. Every caller in this class passes one of the three handled types.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Final step of the sound-setting chain. It needs mounted external storage, a playlist, a
	 * valid index, a non-stream item, and telephony for the ringtone type. Each failed check ends
	 * with a toast instead of a service start.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		String ringtoneTypeName;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					// Live streams have no file to copy, so they are refused for every sound type.
					boolean streaming = audioItem.type.isLiveStream();
					if (streaming)
					{
						ringtoneTypeName = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist's folder and the
						// type, and reports back to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			ringtoneTypeName = ringtoneTypeName(ringtoneType);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a reported phone type of NONE
	 * gives false.
	 */
	private boolean hasTelephony()
	{
		boolean telephonyAvailable;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
		telephonyAvailable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return telephonyAvailable;
	}

	/**
	 * False when the cache service is unbound or the URI is null or empty; otherwise checks the
	 * file at the service's path for that URI.
	 */
	private boolean cachedFileExists(String itemUri)
	{
		return cacheService != null && itemUri != null && itemUri.length() > 0 &&
			new File(cacheService.getFilePath(itemUri)).exists();
	}

	/**
	 * Started on pause, so the elapsed time blinks while playback is held.
	 */
	private void startProgressBlink()
	{
		if (progressBlinker != null)
			progressBlinker.start();
	}

	/**
	 * The blinker may stop during its hidden phase, so the time view is made visible again;
	 * nothing happens until the view has been found.
	 */
	private void stopProgressBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns service broadcasts into control updates, but only while the service plays this
	 * playlist; broadcasts for other lists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isServicePlayingPlaylist())
			{
				// ignore broadcasts from other playlists
			}
			else
			{
				String trackTitle;

				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action))
				{
					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other value.
					String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

					switch (PlaybackState.valueOf(stateName))
					{
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopProgressBlink();
							break;

						// While preparing, the title is taken from the service and the controls
						// reset to zero, with the pause button shown because playback is about to
						// start.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopProgressBlink();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						// The seek bar is looked up again because onStop clears the field. The
						// title is blanked unless it already shows the "no track" text.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							stopProgressBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startProgressBlink();
							break;

						default:
							break;
					}

					// Rows are redrawn after every state change so the adapter can mark the
					// current track's state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position broadcasts update the bar only after the seek bar has been found; a
					// missing extra counts as 0.
					if (seekBar != null)
					{
						int newPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				}

				else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty or missing text shows "no track". A non-empty text that arrives
					// while the service is stopped and a title is showing blanks the title
					// instead.
					trackTitle = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					if (trackTitle != null && trackTitle.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackTitle = "";
						}
					}
					else
						trackTitle = getString(R.string.no_track);
					setTrackTitle(trackTitle);
				}

				else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action))
				{
				}

				else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action))
				{
					// The error text replaces the track title, so the user sees it where the title
					// was.
					String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Background pass that brings cache records in line with files on disk and with playback. It
	 * returns whether any record changed, and onPostExecute then redraws the rows. It reads the
	 * owner's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio282779 owner;

		public CacheSyncTask(Audio282779 owner)
		{
			super();

			this.owner = owner;
		}

		/**
		 * Without a service, only the downloaded flag is checked; with one, queued downloads,
		 * stale playing marks and the current track's state are also handled.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needUpdate = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// When isStorageAvailable is false, autoDelete is false, so every downloaded
				// record counts as missing its file and is marked not downloaded.
				boolean autoDelete = CacheSettings.isStorageAvailable();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service is on another list, currentItem is an empty item so no row
					// matches as current.
					AudioItem currentItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemId = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (owner.cacheService.hasItem(itemId))
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemId);
								if (cacheItem.downloaded)
								{
									boolean cachedFileExists = autoDelete && owner.cachedFileExists(itemId);
									if (!cachedFileExists)
									{
										owner.cacheService.setDownloaded(itemId, false);
										needUpdate = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED records start downloading when auto-download is on, but
								// only for downloadable non-stream items.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										owner.cacheService.download(audioItem.uri, false, false);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
								{
									// Any PLAYING or STREAMING mark on a row other than the
									// service's current track is reset to STOPPED.
									if (!playing || !isCurrentItem)
									{
										owner.cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing, or PAUSED
							// while paused; a stopped service leaves its record unchanged.
							if (playing && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
										needUpdate = true;
									}
									else
									{
										owner.cacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
										needUpdate = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String itemId = audioItem.uri;
							if (owner.cacheService.hasItem(itemId))
							{
								CacheItem cacheItem = owner.cacheService.getItem(itemId);
								// Same missing-file rule as above: a downloaded record stays
								// downloaded only when storage is available and the file exists.
								if (cacheItem.downloaded && !(autoDelete && owner.cachedFileExists(itemId)))
								{
									owner.cacheService.setDownloaded(itemId, false);
									needUpdate = true;
								}
							}
						}
					}
				}
			}

			return (Boolean)needUpdate;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * A cancelled task skips the redraw, so results from a stopped activity don't touch its
		 * list.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean needUpdate = (Boolean)result;
			if (!isCancelled())
			{
				if (needUpdate && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's state name and current index, in the activity's own preferences.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playbackState is read by name, so the playlist must have a non-null
						// state here.
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

}
