/*
 * Runs a music-player screen that lists a playlist, drives a bound playback service, and relays
 * the buttons, options menu and per-row context menu to that service or to the cache service. The
 * playlist is either built directly from resource arrays or loaded and expanded by a playlist
 * manager service, which reports back through broadcasts that PlaylistManagerReceiver handles.
 * Playback state comes back through AudioServiceReceiver broadcasts and a self-rescheduling
 * progressUpdater that moves the seek bar and time labels. Shuffle and repeat modes persist in one
 * shared-preferences file and are re-applied whenever the shown playlist is replaced. Track info
 * dialogs and setting a track as ringtone, notification or alarm sound run through managed dialogs
 * and runtime permission callbacks, with pending fields carrying each request across those
 * callbacks.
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

@SuppressWarnings("all")
public class Audio282756 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds the last text given to setTrackTitle. It is saved with the instance state and restored
	 * in onCreate so the title survives recreation, and the Stopped handling compares it against
	 * the no_track string before blanking it.
	 */
	private String statusText;
	/**
	 * A value of -1 means not resolved yet; onCreate fills it once from ColorUtils, and the share
	 * actions use it to look up the app name for their fallback text.
	 */
	int themeIndex = -1;

	@SuppressWarnings("UnusedDeclaration")
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282756_activity_title);

		// The control bar is inflated from a stub so the shared layout can host it; with NO_ID the
		// inflated root keeps the id from its own layout instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View infV = stub.inflate();
			if (infV == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields and looked up lazily, the same way
		// updatePlayPauseButtons does, so a reference obtained earlier is reused.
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
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is required by the layout; it is used without a null check here and in
		// several handlers below.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only on the first pass, since the field starts at -1 and is not saved in the
		// instance state.
		if (themeIndex == -1) {
			themeIndex = ColorUtils.getAppNameResId(this);
		}

		// On recreation every piece of track-info dialog state is read back under the keys
		// onSaveInstanceState writes, so a dialog or a pending fetch can be rebuilt with the same
		// text.
		boolean needToRequestPlaylist;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the activity was recreated in the middle of a track-info fetch or while
			// its dialog was showing; this later forces a maximum age of zero on the playlist
			// load.
			needToRequestPlaylist = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title text straight into the view, before any service connection could
			// supply it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// progressPending replays the refresh spinner once the options menu exists;
			// refreshNeeded decides whether the refresh item stays in that menu.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needToRequestPlaylist = false;
		}
		
		// Cleared on every creation, so no automatic start from refreshPlaylistView or
		// onServiceConnected can carry over from an earlier instance.
		pendingRefresh = false;
		// While the manager is already working, no second load is started; its broadcast will
		// deliver the playlist to the receiver registered in onStart.
		boolean isLoading = Audio282756_PlaylistManager.isLoading(this);
		if (!isLoading) {
			// An expandable playlist goes through the manager service and arrives later by
			// broadcast; otherwise it is built here synchronously from the same four resource
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282756_track_types, R.array.Audio282756_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: a rotation while the track info dialog is open gives showingTrackInfo
				// true, so maxAge is 0; a normal launch passes one day in milliseconds.
				long maxAge = showingTrackInfo || needToRequestPlaylist ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// The key names the asset folder used later to open asset tracks; the saved
				// shuffle and repeat modes are applied before build so the list starts in the
				// persisted order and mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio282756/playlist_768762_703316_282756";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, 
						R.array.Audio282756_track_files,
						R.array.Audio282756_track_titles,
						R.array.Audio282756_track_descriptions,
						R.array.Audio282756_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getSavedShuffleMode();
				trackExpander.repeatMode = getSavedRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				
				playlist = trackExpander.build();
				
				// Runs immediately because the list already exists, unlike the expandable path,
				// which waits for PLAYLIST_LOADED or PLAYLIST_EXPANDED.
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start needs this computed; on recreation both flags were restored from
			// the saved state above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio282756_track_types, R.array.Audio282756_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the manager is expanding, the refresh spinner is requested now; it starts when
			// the options menu is created.
			boolean isExpanding = Audio282756_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				showRefreshAction();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentLayout);

		
		// The current rotation is captured into displayRotation; it keeps -1 when no default
		// display is returned.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 tells applyThemeColors to take its colors from the toolbar theme;
		// onToolbarSwatchReady may call it again later with a real color.
		applyThemeColors(-1);
	}

	// Starts the refresh progress on the menu item, or remembers to do so once the menu exists
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// Without a menu item yet, the request is remembered; onCreateOptionsMenu calls this
			// method again once refreshMenuItem exists, and the flag also survives recreation
			// through the saved state.
			progressPending = true;
		}
	}
	
	/**
	 * Collapses the spinner if the menu exists and always clears the pending flag, so a menu
	 * created later does not restart it.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * progressPending means a spinner was requested before the menu existed; refreshNeeded keeps
	 * the refresh item in the options menu and is true only for expandable playlists.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;

	/**
	 * Reads REPEAT_MODE from the shared preferences file that setRepeatMode writes, defaulting to
	 * OFF; valueOf throws IllegalArgumentException for a stored name that is no RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String modeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		// Since valueOf either returns a constant or throws, these fallbacks apply only when
		// getSharedPreferences yields null; the local playlist wins over the service, and OFF is
		// the last resort.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default and
	 * the same null-only fallback chain.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String modeName = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * The track-info fields hold the text onPrepareDialog puts in the dialog; an empty or null
	 * field hides its whole section, and all of them are saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it must be set before
	 * showDialog(DIALOG_GET_TRACK_INFO), because onPrepareDialog starts the fetch from it.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Set by the metadata callback's error path for codes -3 and -1; isNewErrorHtml compares an
	 * item uri against it, and a match makes the live-stream branch skip the fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist this screen shows. onServiceConnected may replace it with the service's own
	 * object when isSameAs reports both are the same list.
	 */
	private Playlist playlist;
	/**
	 * When true, the first track starts automatically once both the playlist and the service are
	 * present, either in refreshPlaylistView or in onServiceConnected.
	 */
	private boolean pendingRefresh;
	private CacheSession pendingSync;

	/**
	 * These flags gate which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; shareInOptionsMenu pins the share item in the toolbar.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInOptionsMenu = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo uses it to move fetch results onto the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private boolean configChanging;
	private MenuItem refreshMenuItem;
	private boolean blinkOn = false;

	private static boolean firstLaunch = true;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private boolean playlistExpandable; 

	/**
	 * Pause shows only when playing is requested and the service plays this screen's playlist.
	 * Example: the service plays another screen's list, so showPlaying is false and the play
	 * button stays visible.
	 */
	private void updatePlayPauseButtons(boolean showAsPlaying) {
		boolean showPlaying = showAsPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the service is connected, a local playlist exists, and isSameAs matches it to
	 * the service's playlist; most broadcast and control paths are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		isCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isCurrent;
	}
	
	/**
	 * The first call creates the adapter and later calls only swap its playlist, so scroll state
	 * and view holders are kept; it then scrolls to the row saveListState stored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282756));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// listIndex is written by saveListState in onPause and before a refresh; 0 is used when
		// nothing has been stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Example: the service is paused on another screen's list, so isSamePlaylist is false and
		// track 0 starts here; the flag is cleared either way so the auto start happens at most
		// once.
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrackAt(0);
			}
			
			pendingRefresh = false;
		}
	}

	/**
	 * Moves the local cursor first, so even when no service is connected yet the chosen row
	 * becomes current and is what the play button starts later.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so an index the adapter cannot resolve stops here
		// without contacting the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null || audioService == null) {
			return;
		}
		
		// The service is given this playlist before the play intent is sent, and TRACK_INDEX picks
		// the row; clearing trackTitleView below makes the next updatePlaybackControls rewrite the
		// title from the service.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		
		Intent intent = new Intent(audioService.getPlayAction(), null, Audio282756.this, audioService.getClass());
		intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
		startService(intent);

		//noinspection AssignmentToNull
		trackTitleView = null;
		// If the service is not bound yet, the same play intent is used to bind, and
		// serviceStartRequested stops onStart from binding a second time while the connection is
		// pending.
		if (!serviceBound) {
			serviceStartRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackControls();
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it with
	 * commit, which writes synchronously, so getSavedRepeatMode sees the new value at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		// Menu paths pass null and stay silent; the indicator button passes a message, which shows
		// as a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon with iconColor; ONE_TRACK swaps in the
	 * repeat-one icon, and both active modes end up tinted with accentColor by the last
	 * setColorFilter call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int tintColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(tintColor);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffling reorders the local list at once; switching back to SEQUENTIAL only sets the mode
	 * and does not restore an order here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist gets the same mode, but it is only reshuffled when its order
		// differs from the local one; when both hold one object, the single shuffle above already
		// covers it. With no local playlist it is always reshuffled.
		Playlist serverPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (serverPlaylist != null) {
			serverPlaylist.shuffleMode = shuffleMode;
			boolean serverNeedsShuffle = playlist != null ? !serverPlaylist.hasSameOrder(playlist) : true;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && serverNeedsShuffle) {
				serverPlaylist.shuffle();
			}
		}

		// The indicator and the stored PLAYLIST_MODE value change even when neither playlist
		// exists, so the choice applies to the next playlist built.
		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is present and only tints it with accentColor; SEQUENTIAL
	 * and unknown modes reset the shuffle icon and use iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Default tints used until applyThemeColors replaces them from the toolbar theme or the swatch
	 * color.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * One Toast is kept and reused, so quick repeated taps replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Picks the control colors from the toolbar theme when no explicit color is given (-1)
	private void applyThemeColors(int color) {
		// With -1 the accent comes from the primary text color of the toolbar theme, and stays at
		// its previous value when the theme attribute resolves to 0.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = color;
		}
		// The indicator color starts equal to the accent and becomes the toolbar theme's secondary
		// text color, derived with the accent passed in, when that theme exists; play, pause,
		// prev, next and time labels use accent, shuffle and repeat use iconColor.
		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * The seek bar is looked up fresh on each call because onStop clears the cached reference;
	 * without a seek bar nothing is updated.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		// Returning here also skips updatePlayPauseButtons, so the buttons keep their state while
		// the service plays something else or is not connected.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			// The seek bar range is the service's duration, in the same unit as getPosition, so
			// progress and seekTo values share one scale.
			seekBar.setMax(audioService.getDuration());
			
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			int curPosition = audioService.getPosition();
			// A position of -1 from the service is shown as 0:00 with the bar at the start, and a
			// duration of -1 is shown the same way.
			if (curPosition != -1) {
				seekBar.setProgress(curPosition);
				setCurrentTimeText(TimeFormatter.format(curPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				setTotalTimeText("0:00");
			}
			// Starts the once-a-second progressUpdater chain; it only runs while the service
			// reports playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		} else {
			seekBar.setProgress(0);
		}
		
		// A new listener is installed on every call; only changes made by the user seek, and
		// seeking reaches the service only while it plays this playlist, though the time label
		// updates either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// Button state follows the service's isPlaying, narrowed again by isPlayingCurrentPlaylist
		// inside updatePlayPauseButtons.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Turns playback service broadcasts into UI updates. Every action is ignored unless the
	 * service is playing this screen's playlist, so another screen's playback never touches these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
				intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for a missing
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						// Preparing already shows the pause button, stops any pause blinking with
						// the time label forced visible, and resets the bar and time to 0:00 for
						// the new track.
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped resets the bar and time and shows play; the title is blanked unless
					// it already reads no_track, so that placeholder text is kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					default:
						break;
				}
				
				// After any state change the whole list is redrawn so rows can reflect the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek positions only move the bar when a seek bar has been looked up; the time
				// label is formatted from the same value.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. Example: the service is stopped, the title reads
				// "Song A" and the broadcast repeats "Song A", so the title becomes empty instead.
				String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
				// Error broadcasts put their message in the title area; TRACK_CHANGED matches none
				// of the branches and changes nothing here.
				String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isOk = "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!isOk) {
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
	 * Reschedules itself one second later for as long as the service reports playing, so the chain
	 * ends on its own when playback stops, the service is gone, or onStop clears the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int curPos = audioService.getPosition();
				if (curPos != -1) {
					seekBar.setProgress(curPos);
					setCurrentTimeText(TimeFormatter.format(curPos));
				} else {
					seekBar.setProgress(curPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Clears the fetch state at once, then does the dialog work on a posted runnable so callbacks
	 * from background tasks reach the UI thread.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			// Removing the progress dialog instead of dismissing it makes the next
			// showDialog(DIALOG_GET_TRACK_INFO) create a new one and run onPrepareDialog, which
			// starts a fresh fetch.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills only the fields the dialog reads; the caller shows the dialog afterwards, so
	 * onPrepareDialog picks up these values.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// ShoutcastInfo.empty() is compared by reference, so only that shared empty value counts
		// as no stream info.
		boolean hasShoutcastInfo = shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty();
		if (hasShoutcastInfo) {
			// Example: title "Radio" with song "Tune" becomes "Radio", two platform line
			// separators, then "Tune"; the stream block then lists status, listeners, peak,
			// maximum and bitrate on separate lines.
			String br = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				Audio282756.this.trackInfoTitle = item.title + br + br + shoutcastInfo.getSongTitle();
			} else {
				Audio282756.this.trackInfoTitle = item.title;
			}
			
			// A status other than 0 is shown as online and 0 as offline; the listener counts and
			// bitrate fill the format arguments of their string resources.
			Audio282756.this.trackInfoShoutcast = 
					(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
					getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + br +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + br +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + br +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			Audio282756.this.trackInfoTitle = item.title;
			Audio282756.this.trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// unless the tag lookup's callback fills them in afterwards.
		Audio282756.this.trackInfoArtist = "";
		Audio282756.this.trackInfoAlbum = "";
		Audio282756.this.trackInfoYear = "";
		Audio282756.this.trackInfoDescription = item.description;
	}
	
	// The track-info helpers' content and progress steps: onPrepareDialog builds the dialog from the
	// trackInfo fields, and the progress dialog is already removed.
	void generateAndSetTrackInfoContent() {
	}

	void showTrackInfoProgress() {
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml. Example: lastBadHtml is null,
	 * so any stream uri counts as new and gets fetched.
	 */
	private boolean isNewErrorHtml(String html) {
		boolean isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Needs a connected cache service and a non-empty url, and then checks that a file exists at
	 * the path the service reports for that url.
	 */
	private boolean isCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track where possible
	private void syncServerPlaylist(Playlist newPlaylist) {
		// Nothing is handed over without a connected service or a new list.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist serverPlaylist = audioService.getPlaylist();
		if (serverPlaylist != null) {
			Playlist.prepare();
			// When the service's list does not match, the service keeps its own list unless
			// isSameAs says the new list is that same one; in that case the current track is
			// carried over.
			if (!serverPlaylist.matches((Object) playlist)) {
				if (!serverPlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int currentIndex = serverPlaylist.getCurrentIndex();
				// The service's index is kept when the item at that index is still the service's
				// current item. Example: index 3 now holds a different item, the current item is
				// found at 5 by item, or failing that by uri, and 5 becomes current.
				if (currentIndex == -1 || !AudioItem.areSame(serverPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						currentIndex = newPlaylist.indexOf(audioItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				// An index that is -1 or out of range is not applied, so the new list keeps its
				// own current index.
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The new list takes the service's playback state before being set, so the list and
			// the service agree on playing or paused.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Called when the playback service binding completes; the binder exposes the service through
	 * serviceReference, and the controls are refreshed immediately because broadcasts may have
	 * been missed while unbound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackControls();

			// A service already paused at connection time starts the blinking time label at once,
			// matching the Paused broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serverPlaylist = audioService.getPlaylist();
				// If the service already holds the same non-empty list, this screen adopts the
				// service's object so both share one cursor and order; if it holds none, or an
				// empty one, the local list is handed over. A different non-empty list is left
				// alone.
				if (serverPlaylist != null && serverPlaylist.size() != 0) {
					boolean isSamePlaylist = playlist.isSameAs(serverPlaylist);
					if (isSamePlaylist) {
						playlist = serverPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serverPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A pending automatic start waits for the service; it starts track 0 here and
				// clears the flag so it runs once.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
				
			// The indicators come from the stored modes, not from the adopted playlist, so stored
			// preferences take precedence on screen.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service connection asks the service to load the stored cache file as soon as it
	 * connects; a disconnect clears pendingSync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.queueLoad("Audio282756_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			pendingSync = null;
		}
	};

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GET_TRACK_INFO: {
				// An indeterminate progress dialog; creating it starts nothing, since the fetch
				// begins in onPrepareDialog.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog so the next
						// request builds a new one; with no task running, the dialog is only
						// dismissed by the cancel itself.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel means a later recreation will
								// not reopen the dialog and onPrepareDialog will not refill it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The framework calls this before every showing of a managed dialog, including after
	 * recreation, so the info dialog is rebuilt from the fields and the progress dialog begins its
	 * fetch here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// The info dialog is only filled while showingTrackInfo is set and the view exists;
			// otherwise it shows whatever it held before.
			if (showingTrackInfo && trackInfoView != null) {
				View thisView = trackInfoView;
				
				TextView titleText = (TextView) thisView.findViewById(R.id.title_text);
				View artistHeading = thisView.findViewById(R.id.artist_heading);
				View artistLine = thisView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) thisView.findViewById(R.id.artist_text);
				View albumHeading = thisView.findViewById(R.id.album_heading);
				View albumLine = thisView.findViewById(R.id.album_line);
				TextView albumText = (TextView) thisView.findViewById(R.id.album_text);
				View yearHeading = thisView.findViewById(R.id.year_heading);
				View yearLine = thisView.findViewById(R.id.year_line);
				TextView yearText = (TextView) thisView.findViewById(R.id.year_text);
				View shoutcastHeading = thisView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = thisView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) thisView.findViewById(R.id.shoutcast_text);
				View descHeading = thisView.findViewById(R.id.description_heading);
				View descLine = thisView.findViewById(R.id.description_line);
				TextView descText = (TextView) thisView.findViewById(R.id.description_text);
				
				// A missing or empty title is replaced with the track_has_no_title text rather
				// than hidden.
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, stream and description sections follow one rule: heading,
				// line and text are all visible when the string is non-empty, and all GONE
				// otherwise.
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
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after layout, when the text height is
						// known; trackInfoScrollY is 0 for a new dialog and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView) thisView.findViewById(R.id.scrollview);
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
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					} 
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Every showDialog of the progress dialog starts a new fetch here. The listeners close
			// this dialog, directly or through showTrackInfo.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				// Live streams use the metadata fetch; files use tag reading from an asset or a
				// remote uri.
				if (item.type.isLiveStream()) {
					// A stream whose uri equals the last recorded failure skips the network and
					// shows the dialog with empty stream info straight away.
					boolean isNewError = isNewErrorHtml(item.uri);
					if (!isNewError) {
						showTrackInfo(item, ShoutcastInfo.empty());
					} else {
						gettingTrackInfo = item;
						// A result goes through showTrackInfo, which also removes the progress
						// dialog; an error with code -3 or -1 only records its text in
						// lastBadHtml.
						MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
							@Override
							public void onResult(ShoutcastInfo shoutcastInfo) {
								Audio282756.this.showTrackInfo(item, shoutcastInfo);
							}

							@Override
							public void onError(String text, int code) {
								if (code == -3 || code == -1) {
									lastBadHtml = text;
								}
							}
						};
						// The task is kept in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can cancel it.
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri); 
					}
				} else {
					gettingTrackInfo = item;
					// The callback clears the fetch state and removes the progress dialog, then
					// fills the base fields and overrides artist, album and year from the tags; a
					// null result gives empty strings, which hide those sections.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							fillTrackInfo(item, null);
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Assets are read through a file descriptor; openFd throws for assets stored
					// compressed, which lands in the catch below like any other IOException.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetName = item.uri;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
							// folder uses the uri as is, and with no playlist the fixed asset
							// folder key is used.
							String folder = playlist != null ? playlist.folder : "Audio282756/playlist_768762_703316_282756";
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = Audio282756.this.getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException ex) {
							// On failure the fetch state is cleared and the dialog shows with
							// empty stream info, so only the title and description appear.
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio282756.this.showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						// Any other track has its tags read from its uri by a remote task, kept
						// for cancellation like the others.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);  
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed on a posted runnable,
				// after this prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; Paused broadcasts
	 * start it, and the other states stop it and force the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			
			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkOn = !blinkOn;
		}
	});

	/**
	 * Each start reads the default player type, binds the playback service if needed, and
	 * registers the three receivers; onStop undoes each of these so they are redone on the next
	 * start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The flag prevents a second bind while one is still waiting for onServiceConnected;
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, Audio282756.this, AudioService.class);
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The receiver fields are null after onStop, so each start registers fresh receivers; the
		// filters list every action the receivers handle, with the default category added.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date with whatever the service reports, if it is already
		// connected.
		updatePlaybackControls();
	}

	/**
	 * serviceBound is set by onServiceConnected and cleared on disconnect or unbind;
	 * serviceStartRequested is set when a bind is sent and reset in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Stays null until the binding connects and is cleared in onDestroy; most paths check it
	 * before use.
	 */
	private AudioService audioService;
	/**
	 * Filled only by cacheConnection; while null, the cache actions fall back to sending intents
	 * to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A running cache reconciliation task, cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are written back through the manager on stop unless a save is
		// already running.
		if (playlistExpandable && !Audio282756_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		// Clearing these makes later calls look the views up again, and the null seek bar ends the
		// progressUpdater chain.
		trackTitleView = null;
		seekBar = null;
		
		// Stops any refresh spinner and clears the pending request.
		hideRefreshAction();
	}

	/**
	 * Stops blinking and cancels any running track-info fetch; the service reference is dropped
	 * last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Saves the scroll position and playback cursor on every pause, and resets the
	 * configuration-change flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed on return: EXPANDED triggers a new expansion, SAVED
	 * reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio282756_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the shown one,
	 * a missing list triggers expansion, and an error may stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Computed before the playlist is replaced. Example: the service holds another
			// screen's list, so syncServer is false and the new list is not pushed to it; with no
			// list in the service it is true.
			boolean syncServer = true;
			if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
				syncServer = false;
			}
			
			if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// The manager publishes its result through a static getter; a null result leaves
				// the current list untouched.
				Playlist newPlaylist = Audio282756_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The service is synced first so the current track carries over, then the
					// view, indicators and stored copy are updated.
					syncServerPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded list is written back right away, with the saved modes applied
					// above.
					savePlaylist();

					if (syncServer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackControls();
					
					// If the service is paused on this list, the time label starts blinking as it
					// would after a Paused broadcast.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						boolean isPaused = audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
						if (isPaused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist is usable, so it is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as a load, but without a save here; expandPlaylist asks the
				// manager to save after expanding.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio282756_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServerPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (syncServer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops whether or not a playlist was delivered.
				hideRefreshAction();
			} else if (!"com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Errors carry a PlaylistStatus name; a missing status is ignored, and
				// PLAYLIST_SAVED does nothing here.
				String statusName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if (statusName == null) {
					return;
				}
				
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING changes the UI.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
				switch (playlistStatus) {
					case ERROR_EXPANDING: {
						hideRefreshAction();
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the stored playlist file; the age limit is passed through
	 * as MAX_AGE_MILLISECS, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.LOAD", null, Audio282756.this, Audio282756_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282756_playlist.json");
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Reconciles cache records with the shown playlist in the background and reports whether any
	 * record changed, so onPostExecute can redraw the list.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and services
		 * through it.
		 */
		Audio282756 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			// Without a playlist or a cache service there is nothing to reconcile, so the result
			// is false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(modified);
			}
			
			// keepCached is read once per run; when storage is unavailable, every downloaded
			// record is marked not downloaded.
			boolean keepCached = CacheSettings.isStorageAvailable();
			boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				// The current item is only taken from the service when it plays this list;
				// otherwise the empty item is used, so no row counts as the current track.
				boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return new Boolean(modified);
					}
					
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					
					String url = item.uri;
					boolean isCurrentTrack = item.isSameTrack(current);
					boolean hasItem = activity.audioCacheService.hasItem(url);
					if (hasItem) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						// A record marked downloaded loses that flag when storage is unavailable
						// or the file is missing on disk.
						if (cacheItem.downloaded && !(keepCached && activity.isCached(url))) {
							activity.audioCacheService.setDownloaded(url, false);
							modified = true;
						}
						
						CacheItem.CacheState cacheState = cacheItem.state;
						// With auto download on, queued items are downloaded unless they are not
						// downloadable or are live streams.
						if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri, false, false);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING record that is not the service's current
							// track is reset to STOPPED.
							if (!isSamePlaylist || !isCurrentTrack) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
					}

					// The current track's record mirrors the service: STREAMING or PLAYING while
					// it plays, PAUSED while paused, and unchanged otherwise.
					if (isSamePlaylist && isCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								modified = true;
							} else {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								modified = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							modified = true;
						}
					}
				}
			} else {
				// Without a service only the downloaded flags are checked; play states are left
				// alone.
				int count = activity.playlist.size();
				for (int i=0; i<count; i++) {
					if (isCancelled()) {
						return new Boolean(modified);
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					
					String url = item.uri;
					boolean hasItem = activity.audioCacheService.hasItem(url);
					if (!hasItem) {
						continue;
					}
					CacheItem cacheItem = activity.audioCacheService.getItem(url);
					if (!cacheItem.downloaded) {
						continue;
					}
					
					if (!(keepCached && activity.isCached(url))) {
						activity.audioCacheService.setDownloaded(url, false);
						modified = true;
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * The list is redrawn only when the task finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean modified = (Boolean) result;
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static setter before starting the
	 * service, so the SAVE action finds it; reversing the order could save an older list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.SAVE", null, Audio282756.this, Audio282756_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282756_playlist.json");
		Audio282756_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Key names must match the reads in onCreate exactly, including "LastBad7Html".
	 */
	@SuppressWarnings("UnusedAssignment")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live from its view, and stored only while the dialog
		// is showing.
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

		// The spinner and menu flags are saved so a recreated menu can restore them.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that the system is keeping state across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called on return from the write-settings screen: with permission granted the pending request
	 * continues at the storage step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A background color of -1 leaves the control bar unchanged; the text color always goes to
	 * applyThemeColors, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String category = "Audio";
		return category.toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrackAt.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282756_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager, and shows the spinner
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282756_PlaylistManager.class);
		
		// The base playlist carries the folder key, the saved modes and the owning class, and is
		// published before the intent is sent so the manager can build on it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio282756/playlist_768762_703316_282756";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = Audio282756.this.getClass().getName();
		
		Playlist configPlaylist = expander.build();
		Audio282756_PlaylistManager.setCurrentPlaylist(configPlaylist);
		
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282756_track_files);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282756_track_titles);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282756_track_descriptions);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282756_track_types);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282756_playlist.json");
		// Asks the manager to store the expanded list too, which is why the EXPANDED branch of the
		// receiver does not save.
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Each entry's item id is the row position and its group id selects the action, which is how
	 * onContextItemSelected tells them apart.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry appears only on devices isCellularPhone reports as phones.
		boolean isTelephony = isCellularPhone();
		if (ringtoneMenuEnabled && isTelephony) {
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise only PHONE_TYPE_NONE counts as not a
	 * phone.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telManager == null) {
			return true;
		}
		
		int phoneType = telManager.getPhoneType();
		boolean isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	/**
	 * Group ids for context menu entries: onCreateTrackContextMenu adds groups 1 to 4 and 6, and
	 * onContextItemSelected also dispatches the cache and playback groups.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_CACHE_ADD = 11;
	private static final int GROUP_CACHE_ONLY = 12;
	private static final int GROUP_CACHE_REMOVE = 13;
	private static final int GROUP_RESUME = 14;
	private static final int GROUP_START = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REFRESH = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	/**
	 * Request codes for the runtime storage permission, also kept in pendingRequestCode; 50
	 * identifies the return from the write-settings screen.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the row position from onCreateTrackContextMenu. -1 marks entries that do not
		// belong to a row.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Unknown groups go to the superclass.
		int groupId = item.getGroupId();
		switch (groupId) {
			case GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Setting a sound first needs permission to write system settings; without it
					// the settings screen is requested, and onActivityResult continues with the
					// storage step.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
				}
				handled = true;
				break;
			}
			case GROUP_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
					}
				}
				handled = true;
				break;
			}
			case GROUP_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
					}
				}
				handled = true;
				break;
			}
			// Shares the row's text built by buildNowPlayingText, falling back to the listening_to
			// text with the app name when that comes out empty.
			case GROUP_SHARE: {
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String messageBody = buildNowPlayingText(audioItem);
							if (messageBody.length() == 0) {
								String fallbackText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeIndex));
								messageBody = fallbackText;
							}
							
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
						} else {
							Toast.makeText(Audio282756.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio282756.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				handled = true;
				break;
			}
			case GROUP_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						boolean isLiveStream = audioItem.type.isLiveStream();
						// The item must be stored before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				handled = true;
				break;
			}
			// Starts a download of the row, directly when the cache service is connected or
			// through a DOWNLOAD intent otherwise; the direct call's third argument is true here,
			// as the intent's AUTOPLAY is.
			case GROUP_CACHE_ADD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			}
			// Same as adding to the cache, but with autoplay off in both paths.
			case GROUP_CACHE_ONLY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			// Cancelling a download needs the connected cache service; there is no intent
			// fallback.
			case GROUP_CACHE_REMOVE: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			}
			// Deletes the cached file, through an intent when the cache service is not connected.
			case GROUP_CACHE_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			// Resume and start both replay the row from playTrackAt; any resume position is left
			// to the service.
			case GROUP_RESUME: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case GROUP_START: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Pause and stop act only on the row that is current in the service's playlist, and
			// only when that playlist is this screen's.
			case GROUP_PAUSE: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio282756.this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			case GROUP_STOP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio282756.this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			// On the current row of the service's list this rewinds playback to 0 and clears the
			// cached progress; on any other row only the cached progress is cleared. The list is
			// redrawn when something changed.
			case GROUP_REFRESH: {
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refresh = true;
					}
					
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return handled;
	}
	
	/**
	 * Checks run in this order: external storage mounted, playlist present, valid position, not a
	 * live stream, and a phone for ringtones; each failure shows a toast and stops.
	 */
	private void setAsSound(final int position, int type) {
		final String state = Environment.getExternalStorageState();
		boolean external = Environment.MEDIA_MOUNTED.equals(state);
		if (!external) {
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem.type.isLiveStream()) {
			String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		
		boolean isTelephone = isCellularPhone();
		if (!isTelephone && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// SetRingtoneService receives the item, its playlist folder and the RingtoneManager type;
		// its result comes back as a broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	/**
	 * Only the three RingtoneManager types have names; any other value throws, and every call in
	 * this class passes one of the three.
	 */
	private String getSoundTypeName(int type) {
		String text = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: { 
				text = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				text = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				text = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return text;
	}

	/**
	 * The permission request in progress and the row it concerns; -1 in both means none is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * The type argument carries the row position from onContextItemSelected; it is remembered so
	 * the permission callbacks can finish the same request.
	 */
	private void requestStoragePermission(final int requestCode, final int type) {
		this.pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		
		int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkPermission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the system says a rationale should be shown, a confirm dialog explains the need
			// first; OK asks for the permission with the stored code, and Cancel or dismiss drops
			// the request.
			if (shouldShowRequestPermissionRationale) {
			
				int msgId = R.string.file_save_permission_request;
				String message = getString(msgId);
				DialogInterface.OnClickListener onBtnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio282756.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio282756.this.pendingRequestCode);
								break;
							}
							default: {
								Audio282756.this.pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio282756.this.pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, onBtnClickListener, cancelListener);

			} else {
				// The answer arrives in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// With storage permission already held, the request maps to its RingtoneManager type
			// and the sound is set at once.
			switch (requestCode) {
				case REQUEST_RINGTONE_PERMISSION: {
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION_PERMISSION: {
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM_PERMISSION: {
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Before API level 23 there is no separate write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Remembers the request, then after confirmation opens the system write-settings page for this
	 * package; the result returns to onActivityResult as REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		
		int msgId = R.string.write_settings_permission_request;
		String message = getString(msgId);
		DialogInterface.OnClickListener onBtnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						Audio282756.this.pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio282756.this.pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, onBtnClickListener, cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by whichButton.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
				
		Dialog dialog = confirmDialog.create();
		dialog.show();
	}


	/**
	 * The stored pendingRingtoneType is the row position; the pending pair is cleared afterwards
	 * whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Dispatches the control bar buttons to the service, or to the local playlist when the service
	 * is not playing this list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this screen's playlist to the service and starts its current row, or row
			// 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio282756.this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio282756.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio282756.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves the track; otherwise only the local cursor
			// moves and the list redraws.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio282756.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio282756.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio282756.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio282756.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
			// toast for the new state.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			// The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF: {
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}
				case ONE_TRACK: {
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);

					break;
				}
				case ALL_TRACKS: {
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * View references are looked up lazily and cached; onStop clears the title and seek bar
	 * references so later calls find them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * The inflated body of the track info dialog, kept for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog text; 0 for a new dialog and restored across recreation.
	 */
	int trackInfoScrollY;
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state and read by the
	 * Stopped handling.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	/**
	 * Builds the share text for an item and always wraps it in listening_to. Example: title
	 * "Song", artist "A", no album, year "2000" gives "Song (A, 2000)", followed by the uri when
	 * it is shareable.
	 */
	private String buildNowPlayingText(final AudioItem currentItem) {
		String nowPlaying;
		if (currentItem != null) {
			nowPlaying = currentItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				boolean hasArtist = currentItem.artist != null && currentItem.artist.length() > 0;
				boolean hasAlbum = currentItem.album != null && currentItem.album.length() > 0;
				boolean hasYear = currentItem.year != null && currentItem.year.length() > 0;
				// Whichever of artist, album and year are present go in parentheses,
				// comma-separated, in that order.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += currentItem.artist;
						if (hasAlbum) {
							nowPlaying += ", " + currentItem.album;
						}
						if (hasYear) {
							nowPlaying += ", " + currentItem.year;
						}
					} else if (hasAlbum) {
						nowPlaying += currentItem.album;
						if (hasYear) {
							nowPlaying += ", " + currentItem.year;
						}
					} else if (hasYear) {
						nowPlaying += currentItem.year;
					}
					nowPlaying += ")";
				}
				if (currentItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (currentItem.uri != null && currentItem.uri.length() > 0) {
				// Without a title the uri alone is used, and with neither the text inside
				// listening_to is empty.
				nowPlaying = currentItem.uri;
			} else {
				nowPlaying = "";
			}
		} else {
			nowPlaying = "";
		}
		String shareText = getString(R.string.listening_to, nowPlaying);
		return shareText;
	}

	/**
	 * Inflates the options menu, pins the share item when enabled, and keeps the refresh item only
	 * for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInOptionsMenu) {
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
		
		// A spinner requested before the menu existed starts now through showRefreshAction.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int subItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = submenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
						
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int subItemId;
				switch (repeatMode) {
					case OFF: {
						subItemId = R.id.repeat_mode_off; 
						break;
					}
					case ONE_TRACK: {
						subItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						subItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						subItemId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem subItem = submenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
						
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave handled false and so also reach the superclass; repeat entries act
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int id = item.getItemId();
		switch (id) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio282756.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			// Only shows a no_current_track toast.
			case R.id.goto_current_track: {
				
				handled = true;
				Toast.makeText(Audio282756.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Saves the list position before expanding, so the list returns to the same row when
			// the new playlist is shown.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			case R.id.share:
			{
				
				String nowPlaying = "";
				// Prefers the service's now-playing text unless it reads no_track, then appends
				// the current item's uri if it is shareable.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the local current item is shared; when nothing
					// yields text, the app-name fallback below is used.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0) {
					String fallbackText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeIndex));
					nowPlaying = fallbackText;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, for
	 * refreshPlaylistView to scroll back to.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		
		editor.putInt("listIndex", index);
		// The playback state name and the current index are stored alongside it when a playlist
		// exists.
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

}
