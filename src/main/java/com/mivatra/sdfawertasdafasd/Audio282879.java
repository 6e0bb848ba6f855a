/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop,
 * skip and seek commands to a bound AudioService as intents, and mirrors the service's broadcasts
 * back into the control bar. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio282879_PlaylistManager, whose broadcasts swap the
 * new list in and pass it to the service. Shuffle and repeat modes are kept in shared preferences
 * and pushed to both the local and the service playlist. A per-track context menu leads to
 * ringtone setting behind storage and write-settings permission prompts, sharing, cache downloads
 * and a track info dialog filled by background tasks. The player service is bound and the
 * receivers registered in onStart and released in onStop, so broadcast-driven updates happen only
 * while the activity is started.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatra.sdfawertasdafasd.AudioService.PlaybackState;
import com.mivatra.sdfawertasdafasd.Playlist.ShuffleMode;
import com.mivatra.sdfawertasdafasd.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the row click and row context menu listener of PlaylistAdapter itself, so
 * refreshPlaylistView passes this activity three times when it builds the adapter.
 */
public class Audio282879 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Stays -1 until onCreate fills it from ColorUtils.getAppNameResId; the share texts later pass
	 * it to ColorUtils.getAppName.
	 */
	int themeStyle = -1;
	/**
	 * Ringtone request remembered while a permission prompt is open; -1 in either field means
	 * nothing is pending, and both are reset after every attempt, granted or not.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the list position from onContextItemSelected while a prompt is open;
	 * onRequestPermissionsResult and onActivityResult read it back to resume the ringtone flow.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Toolbar swatch color painted on the music_controls bar; onToolbarSwatchReady stores only
	 * values other than -1.
	 */
	private int swatchColor;
	/**
	 * Created lazily by showToast and reused, so successive messages change the text of one Toast
	 * instead of creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous, next, the title, the time labels and the active shuffle and
	 * repeat icons; replaced in applyThemeColors.
	 */
	private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state; derived from accentColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Cached title view; onStop and playTrackAt reset it to null so the next updateSeekBar reads
     * the service's now-playing text again.
     */
    private TextView titleView;
	/**
	 * playerBound turns true in onServiceConnected; bindRequested is set whenever bindService is
	 * called, so onStart doesn't issue a second bind while one is pending. onStop clears both
	 * after unbinding.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;
	private SeekBar seekBar;
	/**
	 * Tracks the cache service connection; cleared together with cacheState when that service
	 * disconnects.
	 */
	private boolean cacheBound;
	/**
	 * Context menu switches: onCreateTrackContextMenu adds the entry and onContextItemSelected
	 * acts on it only while its flag is true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	/**
	 * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean showShareItem = true;
	private TextView currentTimeView;
	/**
	 * Visibility the next blinker tick gives the elapsed time label; flipped on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's main thread; used
	 * to move dialog and toast work out of the info task callbacks.
	 */
	private final Handler handler = new Handler();
	private TextView totalTimeView;
	/**
	 * Last text put in the title view; saved in onSaveInstanceState, shown again by onCreate, and
	 * compared with the no_track string to decide whether to blank the title when playback stops.
	 */
	private String statusText;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; saved as a Parcelable so a
	 * recreated activity still knows a fetch was under way.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Refresh action from the options menu, or null when onCreateOptionsMenu removed it; its
	 * action view is expanded while playlist work is in progress.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
	 * refresh action once it has the item.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists.
	 */
	private boolean refreshPending;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Texts shown by the track info dialog; kept in fields so they go into the saved instance
	 * state and the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Background fetch behind progress dialog 3; cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	String trackInfoShoutcast;
	/**
	 * URL of the last live stream whose metadata fetch failed; isNewInfoUrl compares against it
	 * and the value is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog (id 2) is meant to be showing; cleared by its OK button or
	 * by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
	 * restored in onPrepareDialog; reset to 0 whenever new track info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * When true, the next service connection or refreshPlaylistView may start playing track 0;
	 * onCreate resets it to false.
	 */
	private boolean refreshPendingOnStart;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays; decides whether onStop
	 * saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * The list this screen shows. After onServiceConnected adopts the service's playlist, it is
	 * the same object audioService.getPlaylist() returned, so index and mode changes reach the
	 * service too.
	 */
	private Playlist playlist;
	private CacheSession cacheState;
	/**
	 * Cache refresh task; onStop cancels it and drops the reference.
	 */
	private UpdateCacheTask cacheTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Play and pause buttons; updatePlayPauseButtons keeps exactly one of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so
	 * each is registered once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Bound cache service or null; when null, the cache actions send intents to AudioCacheService
	 * through startService instead.
	 */
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Bound playback service or null; commands check it first, and only onDestroy drops the
	 * reference.
	 */
	private AudioService audioService;
	/**
	 * On connect the playlists are reconciled: a service without a playlist takes this one with
	 * autoplay off, a service holding an equal playlist lends its instance to this screen and the
	 * adapter, and any other service playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceReference. The cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            // Shows position, times and buttons from the service's current state as soon as it is
            // available.
            updateSeekBar();
            // A service that was paused while this screen was away gets the blinking elapsed time
            // right away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps both sides on one object, so the
                    // current index and modes stay in step.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending start begins playback at track 0 once the service is available, then
                // the flag is consumed.
                if (refreshPendingOnStart) {
                    playTrackAt(0);
                    refreshPendingOnStart = false;
                }
            }
            // Icons are redrawn because getShuffleMode and getRepeatMode can fall back to the
            // service's modes now that it is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it asks the service to queue loading of its
     * state from Audio282879_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio282879_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheState = null;
        }
    };
    // Toggles the elapsed time visibility while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label when blinkOn is set and hides it otherwise, then flips
            // blinkOn, so the label alternates on every tick.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });

	/**
	 * Routes control bar taps by view id. Play, pause and stop go to the service as intents;
	 * previous and next go to the service only when it plays this playlist, and otherwise just
	 * move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play intent; TRACK_INDEX is the
					// playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					// Plays from the TRACK_INDEX extra; the service's start index is reset to 0.
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					serviceIntent.putExtra(
							"com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra(
							"com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service isn't on this list, previous only moves the local cursor and
				// nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				ShuffleMode currentMode = getShuffleMode();
				if (currentMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example
				// a tap in ONE_TRACK sets ALL_TRACKS and toasts repeating_all_songs.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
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
				}
			}
		}
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased with the suffix appended.
	 */
	private static String getEventName() {
		String eventName = "Audio";
        eventName = eventName.toLowerCase();
		eventName += "_event";
		return eventName;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Saves the track info dialog state and texts, the pending info item, the refresh flags and
     * the title so onCreate can rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AudioItem item;

        super.onSaveInstanceState(outState);
        item = pendingInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up; otherwise no
        // TrackInfoScrollY entry is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access now holds and a request is pending, the ringtone
     * flow resumes (it may still ask for storage permission); otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the player service and registers the three receivers, each only when not already done,
     * then refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed; the
            // START action and PLAYER_TYPE 0 ride along in the bind intent.
            Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, 1);
        }

        // Listens for the service's state, now-playing text, position, track-change and error
        // broadcasts; AudioServiceReceiver drops them unless the service plays this playlist.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager broadcasts for load, failed load, save, expansion and errors,
            // handled by PlaylistManagerReceiver.
            filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start audioService is still null here, so the seek bar stays disabled until
        // onServiceConnected runs this again.
        updateSeekBar();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the icon colors are reapplied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * iconColor -1 takes the primary text color of the toolbar theme, any other value is used as
     * is. secondaryColor comes from the theme's secondary text color (with accentColor passed
     * along) or equals accentColor when the theme attribute is missing. Missing views are skipped.
     */
    private void applyThemeColors(int iconColor) {
        ImageView imageView;
        TextView textView;
        int styleAttr;
        if (iconColor == -1) {
            styleAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleAttr != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleAttr));
            }
        } else {
            accentColor = iconColor;
        }
        secondaryColor = accentColor;
        styleAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleAttr), accentColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282879_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved state, then
     * obtains the playlist: while the playlist manager is idle it either starts loading an
     * expandable playlist or builds one from resource arrays at once; while the manager is busy it
     * waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean wasShowingTrackInfo = false;
        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Audio282879_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id; visibility 8 is
            // View.GONE.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main; it is dereferenced here and in later callbacks
        // without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeStyle == -1) {
            themeStyle = ColorUtils.getAppNameResId((Context) this);
        }

        // Restores what onSaveInstanceState stored; a non-null pending info item marks a fetch
        // that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title shown before recreation is put back at once, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
            gettingTrackInfo = false;
        }

        refreshPendingOnStart = false;
        // The manager is neither loading nor expanding, so this screen starts the work itself.
        if (!Audio282879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282879_track_types, R.array.Audio282879_track_files);
            if (playlistExpandable) {
                // Expandable playlists show the refresh action and arrive later through
                // PlaylistManagerReceiver.
                refreshPending = true;
                // A fresh start accepts a day-old playlist; a restored track info dialog forces a reload
                loadPlaylist(wasShowingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // tagged with this class and the stored modes, and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio282879/playlist_768762_703316_282879";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio282879_track_files,
                        R.array.Audio282879_track_titles, R.array.Audio282879_track_descriptions,
                        R.array.Audio282879_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running: on a fresh start only the flags are
            // computed, and a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282879_track_types, R.array.Audio282879_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio282879_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Tints the controls from the theme before any toolbar swatch is known;
		// onToolbarSwatchReady may recolor them later.
		applyThemeColors(-1);
	}

    /**
     * Starts an EXPAND request: a playlist shell with this screen's key, source, modes and owner
     * becomes the manager's current playlist, and the intent carries the four resource array ids,
     * the file name and SAVE_AFTER_EXPANDING true. The EXPANDED branch of PlaylistManagerReceiver,
     * unlike the LOADED one, doesn't call savePlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio282879_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio282879/playlist_768762_703316_282879";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio282879_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282879_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282879_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282879_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282879_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282879_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh action shows progress until an EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        showRefreshAction();
    }

	/**
	 * Puts the current playlist in the manager's static slot before starting the SAVE request; the
	 * intent itself only names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.SAVE", null,
				this, Audio282879_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282879_playlist.json");
		Audio282879_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Releases what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving or expanding. The cached title and seek bar views are dropped so they are
     * looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio282879_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
    // trackInfo fields.
    void setTrackInfoFields() {
    }

    void ignoreFocusChange() {
    }

    /**
     * Collapses the refresh action when the menu has it and clears the pending start, so a later
     * menu creation doesn't expand it again.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Stops the blinker and cancels any info fetch; audioService is dropped here rather than in
     * onServiceDisconnected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * The share item is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item is kept only when refreshPending, and a start requested earlier through
     * showRefreshAction is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stores the pending request and asks the user for write-settings access. OK (which == -1,
     * BUTTON_POSITIVE) opens the system write-settings screen for this package with request code
     * 50; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm, and ringtoneType carries the
     * list position. Without storage permission it explains first when the system asks for a
     * rationale, then requests it with the same request code so onRequestPermissionsResult can
     * resume. With permission it maps 1→1, 2→2, 3→4 and calls setRingtoneForItem at once, e.g. (3,
     * 5) becomes setRingtoneForItem(5, 4).
     */
    private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1:
                                        // pendingRequestCode was set at the top of this method, so
                                        // it equals requestCode here.
                                        ActivityCompat.requestPermissions(Audio282879.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(ringtoneType, 1);
                    break;
                case 2:
                    setRingtoneForItem(ringtoneType, 2);
                    break;
                case 3:
                    setRingtoneForItem(ringtoneType, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, OnClickListener posNegAction, OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, posNegAction).setNegativeButton(android.R.string.cancel, posNegAction).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the list scroll position, playback state and current track, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning to an expandable playlist refreshes ads and follows the manager's last status:
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day maximum age (24 ×
     * 60 × 60 × 1000 = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282879_PlaylistManager.getStatus(this);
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

    /**
     * Fills the dialogs before each showing. Id 2 copies the trackInfo fields into the info view.
     * Id 3 is the progress dialog and starts the fetch for pendingInfoItem; its callbacks later
     * replace it with dialog 2 or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title string instead of hiding
                        // the row.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is all or nothing: a null or empty value hides
                    // heading, line and text together, a value shows all three.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // An empty description returns here, so the scroll restore below runs only
                    // when a description is shown.
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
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
                            // Posted to the scroll view's queue so the scroll is applied after
                            // this method returns, not while the texts are still being set.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            break;
                        }
                    }
                }
                break;
            case 3:
                // Live streams query stream metadata; other tracks read their tags from an asset
                // or a remote URI. Each path stores its task in infoTask so cancelling the
                // progress dialog can stop it.
                if (this.pendingInfoItem != null) {
                    final AudioItem pendingItem = this.pendingInfoItem;
                    if (pendingItem.type.isLiveStream()) {
                        // A stream whose last fetch failed skips the network and shows the item
                        // with empty metadata at once.
                        if (isNewInfoUrl(pendingItem.uri)) {
                            this.pendingInfoItem = pendingItem;
                            MetadataFetchTask.LoadCallback shoutcastCallback = new MetadataFetchTask.LoadCallback() {
                                @Override
                                public final void onResult(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(pendingItem, shoutcastInfo);
                                }

                                @Override
                                public final void onError(String message, int code) {
                                    // Remembers the failing URL so the next info request for it
                                    // skips the network. The task then shows the item with
                                    // ShoutcastInfo.empty() through onResult.
                                    lastBadHtml = pendingItem.uri;
                                }
                            };
                            MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(shoutcastCallback);
                            this.infoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                        return;
                    }
                    this.pendingInfoItem = pendingItem;
                    // Shared by the asset and the remote tag readers.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo id3Tags) {
                            // A null result takes the failure path.
                            if (id3Tags == null) {
                                onError(null);
                                return;
                            }
                            infoTask = null;
                            Audio282879.this.pendingInfoItem = null;
                            removeDialog(3);
                            // populateTrackInfo blanks artist, album and year, so the tag values
                            // must be assigned after it.
                            populateTrackInfo(pendingItem, null);
                            trackInfoArtist = id3Tags.artist;
                            trackInfoAlbum = id3Tags.album;
                            trackInfoYear = id3Tags.year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        // Falls back to the item's own title and description, shows the info
                        // dialog anyway, and posts removal of the progress dialog together with an
                        // error toast.
                        public final void onError(String message) {
                            trackInfoTitle = pendingItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            infoTask = null;
                            Audio282879.this.pendingInfoItem = null;
                            Audio282879.this.showingTrackInfo = true;
                            Audio282879.this.showDialog(2);
                            if (Audio282879.this.handler != null) {
                                Audio282879.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio282879.this.removeDialog(3);
                                        Audio282879.this.showToast(Audio282879.this.getString(R.string.error_plugin_not_available));
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri alone, and
                    // without a playlist a fixed folder name is used.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.infoTask = assetInfoTask;
                        try {
                            String fileName = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : "Audio282879/playlist_768762_703316_282879";
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset can't be opened; the catch
                            // then drops the task and item and posts the track_has_no_info toast.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.track_has_no_info));
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Any other item has its tags read by RemoteInfoTask from its uri.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    this.infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{pendingItem.uri});
                    return;
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.track_has_no_info));
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is prepared; a repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemToCheck;
        ShuffleMode shuffleMode = getShuffleMode();
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                itemToCheck = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle entries report false, and the repeat entries
     * report false without a playlist, so the superclass also receives those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text source: the service's current track when it has one (its now-playing
                // text unless empty or equal to no_track, plus the item's URI when shareable),
                // else this playlist's current item through buildNowPlayingText, else the app
                // name.
                String nowPlayingText = "";
                AudioItem audioItem;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioItem = this.playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    // themeStyle is the resource id found in onCreate.
                    nowPlayingText = getString(R.string.listening_to, new Object[]{ColorUtils.getAppName((Context) this, this.themeStyle)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row position and the group id the action: 1–3 ringtone kinds, 4 share, 6
     * track info, 11 and 12 download with and without autoplay, 13 cancel download, 14–15 play,
     * 16–17 pause and stop of the current track, 18 restart from zero, 19 delete the cached copy.
     * Other groups and position -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // With write-settings access already granted the flow goes straight to the
                    // storage check, otherwise the write-settings prompt comes first; for example
                    // position 5 in group 1 leads to setRingtoneWithPermission(1, 5).
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, new Object[]{ColorUtils.getAppName((Context) this, this.themeStyle)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // The fetch itself runs in onPrepareDialog(3), which reads
                            // pendingInfoItem.
                            this.pendingInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(position);
                        // Only downloadable, non-stream items are cached; a bound service gets a
                        // direct download call, otherwise a DOWNLOAD intent starts
                        // AudioCacheService with the same autoplay choice.
                        if (!(cacheItem == null || !cacheItem.isDownloadable() || cacheItem.type.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(position);
                        if (!(cacheItem == null || !cacheItem.isDownloadable() || cacheItem.type.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (!(this.playlist == null || this.cacheService == null)) {
                        AudioItem item4 = this.playlist.getItem(position);
                        if (item4 != null) {
                            this.cacheService.cancelDownload(item4.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent serviceIntent2 = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        startService(serviceIntent2);
                    }
                    break;
                // For the service's current track it seeks to 0 and zeroes the cached progress;
                // for other rows only the cached progress is zeroed, which needs a bound cache
                // service. The list redraws whenever either branch ran.
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean newList;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            newList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            newList = true;
                        } else {
                            newList = false;
                        }
                        if (newList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem cacheItem2 = this.playlist.getItem(position);
                        if (cacheItem2 != null) {
                            // Deletion goes through the bound service or, when unbound, a DELETE
                            // intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(cacheItem2.uri);
                            } else {
                                Intent cacheIntent3 = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent3.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", cacheItem2.uri);
                                startService(cacheIntent3);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Resumes the ringtone flow after the storage prompt: request codes 1, 2 and 3 map to types 1,
     * 2 and 4, and grantResults[0] == 0 is PERMISSION_GRANTED. pendingRingtoneType holds the list
     * position. The pending fields are reset in every case, other request codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(pendingRingtoneType, 4);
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
     * Settings.System.canWrite exists from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * Uses the shared static checker with the key passed as given.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Null or empty text shows nothing; otherwise the one reused Toast gets the new text and is
	 * shown.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Maps types 1, 2 and 4 to display names and throws IllegalArgumentException for any other
	 * value; setRingtoneForItem receives only 1, 2 or 4 from the shown callers.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

    /**
     * Needs mounted external storage, a playlist and a valid position, each failure ending in a
     * toast. Live streams are refused. A notification or alarm sound, or a ringtone when
     * isTelephonyUnavailable is true, goes to SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist != null && playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                Intent intent;
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (isTelephonyUnavailable() || ringtoneType != 1) {
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, OFF when absent; valueOf throws
     * on a stored name that isn't a RepeatMode. The playlist, service and OFF fallbacks apply only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the service and the local playlist, redraws the icon and persists it
     * with a synchronous commit, so the next getRepeatMode already returns it; the toast shows
     * only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default. The stored string must
     * be a ShuffleMode name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            playlistMode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Sets the mode on the local playlist and reshuffles it for SHUFFLE, then does the same for
     * the service's playlist, whose reshuffle is skipped when hasSameOrder(playlist) is true so a
     * list already in the local order isn't shuffled a second time. The mode is persisted under
     * PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True when there is no TelephonyManager or its phone type isn't 0 (PHONE_TYPE_NONE), i.e.
     * when the device reports a phone radio; the ringtone menu entry and the ringtone path both
     * depend on it.
     */
    private boolean isTelephonyUnavailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        if (manager == null || manager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * For valid positions it adds track info (group 6) when the item exists, then ringtone (1),
     * notification (2), alarm (3) and share (4) per their flags, each with the position as item id
     * so onContextItemSelected can find the row.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && isTelephonyUnavailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Expands the refresh action now when the menu has it; otherwise remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressPending = false;
            return;
        }
        this.startProgressPending = true;
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at the position and the
     * service is known, hands the service this playlist and sends a play intent with the position
     * as TRACK_INDEX. Dropping titleView makes the next updateSeekBar show the service's new
     * title. Unbound, the same intent binds the service; bound, the seek bar updates now.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            this.titleView = null;
            if (!this.playerBound) {
                this.bindRequested = true;
                bindService(serviceIntent, this.playerConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 after restoring an
     * info dialog or fetch and 86,400,000 (one day) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.action.LOAD", null,
                this, Audio282879_PlaylistManager.class);
        loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282879_playlist.json");
        loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Stores the first fully visible row as listIndex (0 when
     * findFirstCompletelyVisibleItemPosition returns -1), plus the playback state name and current
     * index, in this activity's private preferences; refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use, then scrolls to the stored
     * listIndex. With refreshPendingOnStart set and a service known, it starts track 0 when the
     * service is stopped, or paused on a different playlist, and clears the flag either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio282879));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.refreshPendingOnStart && this.playlist != null && this.audioService != null) {
            boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                playTrackAt(0);
            }
            this.refreshPendingOnStart = false;
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and tint it with secondaryColor; SHUFFLE
     * keeps the drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the URI after a space
     * when shareable, and wraps the result in the listening_to string. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a title the URI alone
     * is used, or empty text when there is no URI either.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumDefined = album != null && album.length() > 0;
                boolean artistDefined = artist != null && artist.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;
                nowPlayingText = title;
                if (albumDefined || artistDefined || yearDefined) {
                    nowPlayingText = nowPlayingText + " (";
                    if (albumDefined) {
                        nowPlayingText = nowPlayingText + album;
                        if (artistDefined) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (yearDefined) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (artistDefined) {
                        nowPlayingText = nowPlayingText + artist;
                        if (yearDefined) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (yearDefined) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else if (audioItem.uri == null || audioItem.uri.length() <= 0) {
                nowPlayingText = "";
            } else {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable.
     * The final tint is accentColor for the active modes and secondaryColor for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor((Context) this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the service and the playlist exist and the service's playlist isSameAs this
     * one; most commands and every AudioServiceReceiver broadcast depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * False for null and for the URL that last failed, so that stream skips a new fetch.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True when the cache service is bound, the URI is non-empty and a file exists at the cache
     * service's path for it.
     */
    private static boolean hasCachedFile(Audio282879 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Also stores the text in statusText so it survives recreation.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Pause shows only while playing and the service is on this playlist; otherwise play shows.
     * Both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * plays, so it stops on its own when playback stops. A position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-reads the seek bar view and disables it unless the service plays this playlist; otherwise
     * it syncs maximum, position, time labels and title from the service and, while playing,
     * schedules progressUpdater one second later. The listener forwards user drags to seekTo only
     * for this playlist; the elapsed label follows the drag either way.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // Without a track the bar goes back to 0 and the time labels keep their text.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Non-empty stream info puts the song title two line breaks under the item title and builds a
     * status block with online or offline, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are blanked on every path, and the description
     * comes from the item.
     */
    private void populateTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            String shoutcastTitle = shoutcastInfo.getSongTitle();
            if (shoutcastTitle.length() > 0) {
                trackInfoTitle = audioItem.title + eol + eol + shoutcastTitle;
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Any non-zero status counts as online.
            String status = shoutcastInfo.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            status += eol;
            status += getString(R.string.metadata_current_listeners,
                    new Object[]{Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners)});
            status += eol;
            status += getString(R.string.metadata_peak_listeners,
                    new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)});
            status += eol;
            status += getString(R.string.metadata_max_listeners,
                    new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)});
            status += eol;
            status += getString(R.string.metadata_bitrate,
                    new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});

            trackInfoShoutcast = status;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler: remove the
     * progress dialog, fill the texts, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    populateTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfoUrl(audioItem.uri);
                }
            });
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist before calling, so playlist and newPlaylist are one
                // object here. When the service's list doesn't match it but isSameAs it, the new
                // list takes over the service's current track: the service index is reused while
                // it still points at the service's current item, otherwise the item is looked up
                // by identity and then by URI. A service list that is neither returns without any
                // change.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 holds a different item than getCurrentItem; if that
                    // item sits at index 5 of the new list, 5 becomes its current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog.
     * Dialog 3 is an indeterminate progress dialog; cancelling it stops infoTask and removes the
     * dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                OnClickListener trackInfoOnClick = new OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                OnCancelListener trackInfoOnCancel = new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                		.setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, trackInfoOnClick)
                        .setOnCancelListener(trackInfoOnCancel)
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                int seekPos;
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws on any other
                    // value, null included.
                    switch (PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a steady 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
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
                        // Stopped resets the bar and time, shows play and blanks a real title; a
                        // title already reading no_track stays.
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
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blinking elapsed time; Playing and Preparing stop it
                        // and leave the label visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redrawn after every state change so the rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; text arriving while the service is stopped and
                    // the title shows a real track blanks the title instead.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // POSITION_CHANGED moves the bar and the elapsed label to SEEK_POSITION.
                    if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            seekPos = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        }
                    } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                        String errorMsg = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                        if (errorMsg != null) {
                            setTrackTitle(errorMsg);
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it
     * with the service and redraw; LOADED also saves it back and refreshes the seek bar, while
     * EXPANDED hides the refresh action. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistsMatch = true;
                // Decided before the playlist is replaced: no service gives false, a service
                // without a playlist counts as matching, and a service playlist that isn't
                // isSameAs the old local list gives false.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsMatch = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio282879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // playlistsMatch is false whenever audioService is null, so this dereference
                    // only runs with a service.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist gets the blinking label back.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsMatch = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio282879_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivatra.sdfawertasdafasd.Audio282879.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; a SAVED broadcast changes nothing. An
                // ERROR_EXPANDING status hides the refresh action.
                String playlistStatus = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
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
     * Walks the playlist on a background thread and brings the cache service's entries in line
     * with the files and the player, returning whether any entry changed. activity must be set
     * before execute, since the task reads its fields directly.
     */
    final class UpdateCacheTask extends AsyncTask {
        Audio282879 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // An entry keeps its cached flag only when CacheSettings.isStorageAvailable() is true
                // and the file exists. A deleted file or a disabled cache clears the flag.
                boolean autoDelete = CacheSettings.isStorageAvailable();
                boolean autoManage = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistsMatch = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With the service on another playlist the comparisons use AudioItem.empty(),
                    // and the status updates below also require playlistsMatch.
                    AudioItem currentItem = playlistsMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every step, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(autoDelete && hasCachedFile(this.activity, uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto download is on and
                                // the item is downloadable and not a stream; otherwise an entry
                                // left in PLAYING or STREAMING that isn't the service's current
                                // track of this playlist is set to STOPPED.
                                if (autoManage && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistsMatch || !isSameItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistsMatch && isSameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                	// Without a player only the downloaded flags are checked.
                	int count = this.activity.playlist.size();
                	changed = false;
                	for (int i = 0; i < count && !isCancelled(); i++) {
                		AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(autoDelete && hasCachedFile(this.activity, uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                	}
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // Cancelled tasks and unchanged results skip the redraw.
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
