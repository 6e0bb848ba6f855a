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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as the click listener for every control button (wired in onCreate) and as
 * both adapter listeners (passed twice to the PlaylistAdapter constructor in setupAdapter), so
 * taps on rows, long-press menus and the control bar all arrive here.
 */
public class Audio282725 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	//  Menu IDs
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * Each MENU_* value is used as the group id of a context menu entry, while the item id carries
	 * the playlist position; onContextItemSelected switches on getGroupId and reads the position
	 * from getItemId, so two entries for the same row differ only by group.
	 */
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE = 11;
	private static final int MENU_STREAM = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_STREAM = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_START_OVER = 18;
	private static final int MENU_DELETE_CACHED_FILE = 19;

	//  Request codes for runtime permission dialogs
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the keys
	 * ensureStoragePermission and onRequestPermissionsResult map to RingtoneManager types, so they
	 * must stay distinct from each other and from the default branch.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Passed to startActivityForResult when opening the system write-settings screen;
	 * onActivityResult matches it and then resumes the storage permission step with the stored
	 * pending code and index.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	//  Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog shown while track info is fetched; preparing it in onPrepareDialog
	 * starts the fetch, and the fetch callback removes it and shows DIALOG_TRACK_INFO in its
	 * place.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	//  Maximum age of a saved playlist before it is reloaded
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	//  Activity parameters
	private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();
	private static boolean firstLaunch = true;

	/**
	 * These four flags gate both whether onCreateTrackContextMenu adds an entry and whether
	 * onContextItemSelected acts on it, so turning one off hides and disables the action together.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Read in onCreateOptionsMenu: true keeps the share item and forces it onto the toolbar with
	 * the share icon, false removes it from the menu.
	 */
	private boolean shareInMenu = true;
	/**
	 * True when the playlist comes through the playlist manager (LOAD or EXPAND) rather than being
	 * built directly from resources; saved in instance state, it also decides whether onStop saves
	 * the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	//  Activity status
	private boolean retainingInstance;
	/**
	 * Set when showRefreshMenu runs before the options menu exists; onCreateOptionsMenu then finds
	 * the refresh item and replays the request, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it, and
	 * onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next setupAdapter or service connection restarts playback at track 0;
	 * onCreate resets it to false and each consumer clears it after acting.
	 */
	private boolean refreshPending;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * The last text written by setTrackTitle, kept even when the view is missing so it can be
	 * saved in instance state, restored in onCreate, and compared against the no_track string when
	 * playback stops.
	 */
	private String statusText;
	private int toolbarColor;

	//  Track info
	boolean showingTrackInfo;
	/**
	 * The trackInfo* fields hold the contents of the track info dialog; showTrackInfo or the
	 * TrackInfoCallback in onPrepareDialog set them before calling showDialog, and onPrepareDialog
	 * copies them into the views, so they must be filled first. They are saved and restored with
	 * the instance state so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description scroll view, read in onSaveInstanceState while the dialog
	 * shows and reapplied after layout in onPrepareDialog; new info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * URL of the last live stream whose metadata fetch failed with status -3 or -1; isNewHtml
	 * compares against it so that stream is not fetched again. Declared volatile so a write made
	 * on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched; non-null means a fetch is in progress, and it is saved
	 * as a parcelable so onCreate can tell that a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when the result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Root of the inflated track info layout; onCreateDialog replaces it each time it builds
	 * DIALOG_TRACK_INFO, so onPrepareDialog always fills the views of the dialog about to show.
	 */
	private View trackInfoView;

	//  Playlist
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, and is set back to null when
	 * that item is removed; while null, showRefreshMenu only records the request.
	 */
	private MenuItem refreshMenuItem;

	//  Pending user selection
	private CacheSession pendingDownload;
	/**
	 * Request code and playlist index kept while a permission dialog or the settings screen is up,
	 * because the answer comes back in a later callback; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist index of the chosen item, which
	 * onRequestPermissionsResult passes to setItemAsSound.
	 */
	private int pendingRequestType = -1;

	//  Default play mode
	private PlayerType playerMode = PlayerType.STREAM;

	//  Player UI
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * playTrackAt and onStop set this back to null, and updateSeekBar treats null as a cue to
	 * refresh the title from the service's now-playing text before looking the view up again.
	 */
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	//  Services
	private AudioService audioService;
	/**
	 * Set when the cache service connects; context actions call it directly when present and
	 * otherwise start AudioCacheService with an intent, except cancel, which needs it bound.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver reference is non-null only while registered: onStart creates and registers it
	 * when null, onStop unregisters it and sets it back to null, so repeated onStart calls never
	 * register twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Colors
	int defaultColor;
	/**
	 * Tint colors for the control bar, replaced by applyToolbarColors at the end of onCreate and
	 * whenever the toolbar swatch is ready.
	 */
	private int primaryColor;
	private int accentColor;

	//  Service binding
	private boolean serviceBound;
	/**
	 * Set before bindService is called so onStart does not bind a second time while the connection
	 * is still pending; onStop clears it together with serviceBound after unbinding.
	 */
	private boolean serviceBindRequested;

	// Cache sync task
	private CacheSyncTask cacheUpdateTask;

	//  Blinker
	private boolean blinkVisible;
	/**
	 * Created with the activity object on the thread that builds it, so runnables posted to it run
	 * on the main thread, which the fetch callbacks rely on for dialog work.
	 */
	private final Handler handler = new Handler();

	//  Misc objects
	private Toast toast;

	/**
	 * Fields are reset here as well as by their declarations; the sentinel and color values below
	 * are the ones the rest of the class checks for.
	 */
	public Audio282725() {
		// -1 tells onCreate to fill defaultColor from ColorUtils.getAppNameResId.
		defaultColor = -1;
		// Starting tints only; applyToolbarColors overwrites both before the controls are first
		// colored.
		primaryColor = -536870913;
		accentColor = -536870913;
		toast = null;
		serviceBound = false;
		serviceBindRequested = false;
		blinkVisible = false;
	}

	/*
	 *  Builds the "listening to" text that is shared for [item].
	 */
	private String getNowPlayingText(AudioItem item) {
		// The text is built as the title followed by the album, artist and year that are present,
		// in that order, inside parentheses and separated by commas, then a shareable URI after a
		// space.
		StringBuilder text;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Worked example: title "Song", no album, artist "Band", year "1999" takes the
				// hasArtist branch and gives "Song (Band, 1999)"; with none of the three the title
				// stands alone without parentheses.
				if (hasAlbum || hasArtist || hasYear) {
					text = new StringBuilder(title);
					text.append(" (");
					if (hasAlbum) {
						text.append(album);
						if (hasArtist) {
							text.append(", ").append(artist);
						}
						if (hasYear) {
							text.append(", ").append(year);
						}
					} else if (hasArtist) {
						text.append(artist);
						if (hasYear) {
							text.append(", ").append(year);
						}
					} else if (hasYear) {
						text.append(year);
					}
					text.append(")");
				} else {
					text = new StringBuilder(title);
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text.append(" ");
					}
					text.append(item.uri);
				}
			} else {
				// Without a title the URI alone stands in for the text, or an empty builder when
				// the URI is missing too.
				String itemText = item.uri;
				if (itemText != null && itemText.length() > 0) {
					text = new StringBuilder(item.uri);

				} else {
					text = new StringBuilder();
				}
			}
		} else {
			text = new StringBuilder();
		}
		// The built text is the format argument of the listening_to string, so the result always
		// carries that resource's wording, even for a null item or an empty builder.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Ensures that the app has the WRITE_EXTERNAL_STORAGE permission, requesting
	 * it from the user, if necessary.
	 * <p/>
	 * If the permission is granted, sets the sound specified by [itemIndex] as the
	 * [requestCode] ringtone type.
	 *
	 * @param requestCode The request code to set if the permission has not already
	 *                    been granted.
	 * @param itemIndex   The index into the current playlist specifying the sound
	 *                    to be used.
	 */
	private void ensureStoragePermission(int requestCode, int itemIndex) {
		// Stored first because when permission is missing the outcome arrives later in
		// onRequestPermissionsResult, which reads pendingRequestType to know which playlist item
		// to set.
		pendingRequestCode = requestCode;
		pendingRequestType = itemIndex;
		int rc = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (rc != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, a confirm dialog explains the
			// need first; OK requests the permission with the stored code, while Cancel or
			// dismissing the dialog drops the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//  Tell the user why we need it...
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The request uses pendingRequestCode rather than the
									// parameter, so the callback receives whatever code was stored
									// when the dialog opened.
									case DialogInterface.BUTTON_POSITIVE: {
										//  Request permission
										ActivityCompat.requestPermissions(Audio282725.this,
												new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
										// FALLTHROUGH

									default: {
										//  Nothing to do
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
						});
			} else {
				//  Just request permission
				ActivityCompat.requestPermissions(this,
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			//  Permission granted. Set the ringtone

			switch (requestCode) {
				// With permission already granted no callback will follow, so the request code is
				// mapped straight to its RingtoneManager type and the sound is set right away.
				case REQUEST_RINGTONE: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_NOTIFICATION_SOUND: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_ALARM_SOUND: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				// An unknown code does nothing, but the pending state below is still cleared.
				default: {
					//  Nothing to do
					break;
				}
			}
			// Clearing here keeps a later onActivityResult from replaying a request that has
			// already been handled.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Primes the playlist manager to load the appropriate playlist.
	 *
	 * @param maxAge The maximum age for the cached playlist, in milliseconds.
	 */
	private void startPlaylistLoad(long maxAge) {
		// The LOAD intent names the JSON file and the maximum age; the manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter
		// triggers expandPlaylist.
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.LOAD", null, this,
				Audio282725_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282725_playlist.json");
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/*
	 *  Displays a dialog with information about the track specified by [item].
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		// Clearing the task and item marks the fetch as finished, so onSaveInstanceState no longer
		// saves GettingTrackInfo and onDestroy has nothing to cancel.
		trackInfoTask = null;
		trackInfoItem = null;

		//	Post this on the UI thread
		if (handler != null) {
			// The dialog work is posted so it runs on the main thread whichever thread delivered
			// the metadata result.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// We don't need the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String line_break = System.getProperty("line.separator");
					// Station details are built only for a result other than null or
					// ShoutcastInfo.empty(). Otherwise only the item title is shown.
					if (result != null && result != ShoutcastInfo.empty()) {
						// A stream song title is placed two line breaks under the item title; item
						// "Radio" with song "Tune" becomes "Radio", a blank line, then "Tune".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line_break + line_break + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder stationInfo;
						stationInfo = new StringBuilder();
						// Any nonzero status counts as online.
						if (result.status != 0) {
							stationInfo.append(getString(R.string.metadata_status_online));
						} else {
							stationInfo.append(getString(R.string.metadata_status_offline));
						}
						// After the online or offline line, each station figure takes its own
						// line: current and unique listeners together, then peak, maximum and
						// bitrate, each formatted through its string resource.
						stationInfo.append(line_break).append(
								getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners));
						stationInfo.append(line_break).append(
								getString(R.string.metadata_peak_listeners, result.peakListeners));
						stationInfo.append(line_break).append(
								getString(R.string.metadata_max_listeners, result.maxListeners));
						stationInfo.append(line_break).append(
								getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = stationInfo.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams carry no artist, album or year, so these are emptied and
					// onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new track's info always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog builds the dialog on first use and calls onPrepareDialog each
					// time, which is where the fields above reach the views.
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the current shuffle mode and displays a message indicating that mode.
	 *
	 * @param shuffleMode The shuffle mode to set
	 * @param message     The message to be displayed, if any. If [message] is null
	 *                    or zero length, nothing is displayed.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity's playlist is updated first; when shuffling, it is reshuffled at once so
		// the list order changes.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service may hold its own playlist object, so its mode is set separately.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service's order already matches the freshly shuffled activity playlist
				// it is left alone, so both lists keep the same order; otherwise it gets its own
				// shuffle.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// The enum name is stored under PLAYLIST_MODE in the shared AudioActivity file that
		// getShuffleMode reads with valueOf, so renaming a ShuffleMode constant would make stored
		// values throw IllegalArgumentException.
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously and returns once the value is stored.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/*
	 *  Updates the shuffle icon to reflect the current shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		// SEQUENTIAL and any other mode set the shuffle drawable tinted with accentColor; SHUFFLE
		// only retints with primaryColor and keeps the drawable already there.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					indicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/*
	 *  Updates the repeat icon to reflect the current repeat state.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatState) {
		// OFF and any other mode show the plain repeat drawable in accentColor; the two active
		// modes end tinted with primaryColor.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatState) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// ONE_TRACK is the only mode that switches to the repeat-one drawable.
				case ONE_TRACK: {
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttributeColor(this,
							R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the current repeat mode and displays a message indicating that mode.
	 *
	 * @param repeatMode The repeat mode to set
	 * @param message    The message to be displayed. If [message] is null or zero
	 *                   length, nothing is displayed.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter while the activity's playlist field is set
		// directly, since the two may be different playlist objects.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Stored under REPEAT_MODE next to PLAYLIST_MODE, in the same file that getRepeatMode
		// reads.
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch reaches cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String prompt,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/*
	 *  Updates the play and pause buttons to reflect the current state. If the
	 *  playing state is true, but a different playlist is currently playing, treats
	 *  the state as though play were paused.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Example: the service is playing another screen's playlist and playing is true;
		// isPlayingCurrentPlaylist is false, so the play button shows instead of pause.
		playing = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of the two buttons is visible at a time.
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
	 * Compares [html] to the last bad html string.
	 *
	 * @param html The string to be matched against.
	 * @return True if [html] is not null and differs from the last bad string,
	 * otherwise false.
	 */
	private boolean isNewHtml(String html) {
		// A null html is never new, so a null URI never starts a metadata fetch; with lastBadHtml
		// still null, equals returns false and any non-null html counts as new.
		boolean newHtml = false;

		if  (html != null) {
			newHtml = !html.equals(lastBadHtml);
		}

		return newHtml;
	}


	/**
	 * Callers reach this only when canWriteSettings is false, so it always asks. OK opens the
	 * system write-settings screen for this package with REQUEST_WRITE_SETTINGS, and
	 * onActivityResult then continues through ensureStoragePermission with the code and index
	 * stored here; Cancel or dismissal drops them.
	 */
	private void ensureWriteSettings(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestType = itemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:

								// FALLTHROUGH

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
				});

	}

	/*
	 *  Hands [newPlaylist] to the audio service. If the service was playing the
	 *  same tracks, the playing track stays selected in [newPlaylist].
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The index repair below runs only when the service playlist does not match the
				// activity's playlist field.
				if (!servicePlaylist.matches(playlist)) {
					// If the service playlist has other tracks, leave it alone
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// Returning here leaves the service with its own playlist, skipping even
						// the setPlaylist call below.
						return;
					}

					//	Make sure that the current track index identifies
					//  the playing item
					int playingIndex = servicePlaylist.getCurrentIndex();
					if (playingIndex == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(playingIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							playingIndex = newPlaylist.indexOf(currentItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							// With no current item there is nothing to select.
							playingIndex = -1;
						}
					}

					// If we found a matching index, set it as the current track
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				// Propagate the media player state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			//  Reassign the service playlist
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Display a toast containing the specified message. If there is a currently
	 * active toast, just change the message and let it expire normally.
	 *
	 * @param message The message text.
	 */
	private void showToast(String message) {
		// One Toast is reused: repeated messages replace its text rather than queueing new toasts;
		// null or empty messages show nothing.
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

	/*
	 *  Sets the text in the "total time" view to [text].
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/*
	 *  Applies the toolbar colors to the appropriate views
	 */
	private void applyToolbarColors(int swatchColor) {
		// -1 means no swatch color: the primary color then comes from the toolbar theme's primary
		// text color, or keeps its value when the theme attribute is missing. onCreate passes -1
		// and onToolbarSwatchReady passes the text color.
		if (swatchColor == -1) {
			int toolbarThemeRes =
					ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				primaryColor =
						ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			primaryColor = swatchColor;
		}

		// The accent starts as the primary color and, when a toolbar theme exists, becomes that
		// theme's secondary text color derived from the primary.
		accentColor = primaryColor;
		int toolbarThemeRes =
				ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes),
					primaryColor);
		}

		//  Set the system colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Sets the sound specified by [itemIndex] from the current playlist as
	 * the [soundType] ringtone, notification sound or alarm sound.
	 *
	 * @param itemIndex The index of an item in the current playlist.
	 * @param soundType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
	 *                  TYPE_ALARM, depending on which sound is to be set.
	 */
	private void setItemAsSound(int itemIndex, int soundType) {
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone on the device for ringtones; each failure shows a long toast, most
		// naming the sound type through getSoundTypeName.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService does the work from the item, the playlist folder and the
					// RingtoneManager type; its outcome arrives as RINGTONE_SET or ERROR
					// broadcasts to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 *  Sets the text in the "current time" view to [text].
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays the item identified by [trackIndex]. If the item is not in the
	 * adapter or there is no audio service, does nothing.
	 *
	 * @param trackIndex The position of the item to be played.
	 */
	private void playTrackAt(int trackIndex) {
		// The current index moves even when the adapter or service is missing, so the selection
		// changes without playback.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The adapter, not the playlist, decides whether the position holds an item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		// Autoplay off and startIndex 0 are set on the service before the play intent carrying the
		// explicit index is sent.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Autoplay is turned off and startIndex reset before the play intent with the
			// explicit track index is sent.
			audioService.setAutoPlay(false);

			// The play action goes through startService, so the service receives it as a started
			// command whether or not this activity is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar fetch the new now-playing text
			// from the service.
			this.trackTitleView = null;

			// When not yet bound, the same intent binds and onServiceConnected then updates the
			// seek bar; when bound, the seek bar updates at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}

		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * callers in this class pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return(soundTypeName);
	}

	/*
	 *  Updates the player UI to reflect the currently playing track
	 */
	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
		// onCreate can restore the title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist with the fixed key, the stored shuffle and repeat modes and this class as
	 * owner, hands it to the manager, then sends EXPAND with the file, title, description and type
	 * array ids and SAVE_AFTER_EXPANDING; completion comes back as PLAYLIST_EXPANDED or an ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		//  Start the expand task
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio282725_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio282725/playlist_768762_703316_282725";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The playlist goes to the manager through a static setter before the intent is sent, so
		// it is in place when EXPAND is handled.
		Audio282725_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282725_track_files);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282725_track_titles);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282725_track_descriptions);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282725_track_types);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282725_playlist.json");
		// The same JSON file name as startPlaylistLoad and savePlaylist, so a later LOAD finds the
		// expanded result.
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		//  Switch to indeterminate progress
		showRefreshMenu();
	}

	/*
	 *  Creates the adapter for the playlist and installs it in the recycler.
	 */
	void setupAdapter() {
		// The adapter is created once, with this activity as context and both listeners; later
		// calls only swap in the current playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist,
						R.layout.audio_list_row_audio282725);

				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls to the listIndex that savePreferences stored, the first completely visible
			// row, or 0 if nothing was saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			//  If a refresh is pending, restart playback from the first track when
			//  the service is stopped, or paused on a different playlist.
			if (refreshPending && playlist != null && audioService != null) {
				boolean needReplay = false;

				// Playback restarts at track 0 when the service is stopped or paused on another
				// playlist; a playing service, or one paused on this playlist, is left alone.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					needReplay = true;
				} else if (audioService.isPaused() && !samePlaylist) {
					needReplay = true;
				}
				if (needReplay) {
					playTrackAt(0);
				}
				// Cleared whether or not playback was restarted.
				refreshPending = false;
			}
		}
	}

	/*
	 *  Returns the currently defined repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// With the OFF default valueOf never returns null, so the fallbacks below apply only
			// when getSharedPreferences returns null; an unknown stored name throws
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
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

	/*
	 *  Returns the currently defined shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: stored preference, then the playlist, then the service,
		// then SEQUENTIAL.
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/*
	 *  Saves the first visible list position and the playlist's player state
	 *  and current track.
	 */
	private void savePreferences() {
		// Nothing is saved when layoutManager is null.
		int firstVisible = 0;
		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible and is stored as 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			// Uses the activity's own preferences, not the shared AudioActivity file that holds
			// shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Player state is stored by enum name, together with the current index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/*
	 *  Returns true if the currently-loaded playlist is the same one the AudioService
	 *  is playing; otherwise returns false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Requires both the service and a playlist, and that the service's playlist has the same
		// tracks as this one.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Based on the SDK version, returns true if the app has the WRITE_SETTINGS
	 * permission or false if it does not. If the SDK does not support
	 * WRITE_SETTINGS, true is returned.
	 *
	 * @return See above.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from Android M on; earlier versions answer true.
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Returns true if the device has telephony capabilities, false if
	 * not. Treats a nil TelephonyManager as evidence that there is phone
	 * capability.
	 *
	 * @return See above
	 */
	private boolean hasTelephony() {
		// A null manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
		TelephonyManager telephonyManager =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/*
	 *  Shows progress on the refresh menu item, or remembers to do so once the
	 *  menu item exists.
	 */
	private void showRefreshMenu() {
		// Expands the refresh item's action view when it exists, otherwise remembers the request
		// for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/*
	 *  Ends the progress shown on the refresh menu item.
	 */
	void hideRefreshMenu() {
		// The pending request is cleared even when the menu item is missing, so a later menu build
		// will not replay it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Discards the track info dialog, so that the next showDialog builds it with the new fields.
	 */
	void prepareTrackInfoDialog() {
		// Removing the dialog makes the next showDialog call onCreateDialog again, which
		// re-inflates trackInfoView.
		removeDialog(DIALOG_TRACK_INFO);
	}

	/*
	 *  Updates the seek bar to match the track progress
	 */
	private void updateSeekBar() {
		// Looked up afresh each time because onStop and stop paths set the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this activity's playlist.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// The bar's maximum is the track duration, so progress values are playback
				// positions.
				if (audioService.hasTrack()) {
					int max;
					int startPosition;
					max = audioService.getDuration();

					seekBar.setMax(max);

					// A null title view means it was reset by playTrackAt or onStop, so the title
					// is refreshed from the service.
					if (this.trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					startPosition = audioService.getPosition();
					// A position or duration of -1 shows "0:00".
					if (startPosition != -1) {
						seekBar.setProgress(startPosition);
						setCurrentTimeText(TimeFormatter.format(startPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}

					// While playing, progressRunnable runs every 1000 ms and reschedules itself
					// only as long as playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A drag seeks the service only while it plays this playlist, but the time
						// text follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// The buttons follow the service's playing state only inside this enabled branch.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/*
	 *  Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		// Hands the activity's playlist to the manager through the static setter, then sends SAVE
		// with the shared JSON file name; PLAYLIST_SAVED needs no follow-up.
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.action.SAVE", null,
				this,
				Audio282725_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282725_playlist.json");
		Audio282725_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/***************************************************************************
	 *                          Interface implementations
	 **************************************************************************/

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's group id is its MENU_* action and its item id is the row position, which
		// onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {

			// A null item still gets the sound and share entries, under a generic header, but no
			// track info entry.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		return (navigationHelper.isReachable(this, "material"));
	}
	
	@Override
	protected String getActivityTitleForAnalytics() { 
		return(getString(R.string.Audio282725_activity_title)); 
	}

	@Override
	protected String getActivityTypeForAnalytics() { return("Audio"); }

	@Override
	protected boolean getHandleCustomWindowColor() { return(false); }

	@Override
	protected boolean isDetailActivity() { return(false); }

	@Override
	protected boolean isToolbarEnabled() { return(true); }

	/**
	 * Processes the results of any activities started with startActivityForResult().
	 *
	 * @param requestCode The request code for the activity, as specified when the
	 *                    activity was started.
	 * @param resultCode  The result code from the activity.
	 * @param data        Any additional data passed from the activity to its callers.
	 *                    For most activities, this is normally null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled: if access is now granted, the storage step
		// continues with the stored code and index; otherwise the pending state is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				// Both pending values must be set, as ensureWriteSettings leaves them, for the
				// step to resume.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						ensureStoragePermission(pendingRequestCode, pendingRequestType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}

			}

			default: {
				//  Nothing to do
				break;
			}

		}
		// Every result, handled or not, is passed on to super.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 without a playlist, using the same PLAYER_TYPE extra as onStart.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this,
							audioService.getClass());
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop are sent only when the service is known; without it the taps do
				// nothing.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise they only move the activity's selection and redraw the list, or show a
				// toast when no playlist exists.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this,
							audioService.getClass()));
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this,
							audioService.getClass()));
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
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each.
				switch (repeatMode) {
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
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		// The item id holds the playlist position set in onCreateTrackContextMenu, and the group id holds
		// the MENU_* action switched on below.
		int position = item.getItemId();
		// ListView.INVALID_POSITION is -1, so a negative item id falls to super.
		if (position != ListView.INVALID_POSITION) {
			switch (item.getGroupId()) {
				case MENU_SET_RINGTONE: {
					// Sound entries first need WRITE_SETTINGS, then the storage permission; both
					// paths end in setItemAsSound once access is in place.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_RINGTONE, position);
						} else {
							ensureWriteSettings(REQUEST_RINGTONE, position);
						}
					}
					break;
				}

				case MENU_SET_NOTIFICATION_SOUND: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
						} else {
							ensureWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}

				case MENU_SET_ALARM_SOUND: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_ALARM_SOUND, position);
						} else {
							ensureWriteSettings(REQUEST_ALARM_SOUND, position);
						}
					}
					break;
				}

				// Shares the item's listening_to text as plain text through ACTION_SEND; if the
				// text is empty, the app name is used instead.
				case MENU_SHARE: {
					if (shareMenuEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = getNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ColorUtils.getAppName(this, defaultColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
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
				}

				// MENU_STREAM and MENU_CACHE differ only in the last download argument and the
				// AUTOPLAY extra (false here, true for MENU_CACHE), plus the analytics calls; live
				// streams and non-downloadable items are skipped.
				case MENU_STREAM: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent starts AudioCacheService with the item's URI.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri,
											false, false);
								} else {
									Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				// Cancel has no intent fallback, so it needs the cache service bound.
				case MENU_CANCEL_DOWNLOAD: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case MENU_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri,
											false, true);
								} else {
									Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}

				case MENU_PLAY_TRACK: {
					playTrackAt(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				}

				case MENU_PLAY_STREAM: {
					playTrackAt(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				}

				// Pause and stop act only on the row that is the service's current track of this
				// same playlist; other rows are ignored.
				case MENU_PAUSE_TRACK: {
					if (audioService != null && playlist != null &&
							(playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this,
								audioService.getClass()));
					}
					break;
				}

				case MENU_STOP_TRACK: {
					if (audioService != null && playlist != null &&
							(playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this,
								audioService.getClass()));
					}
					break;
				}

				// For the playing row it seeks to 0 and resets cached progress; for any other row
				// it resets cached progress only when the cache service is bound. The list redraws
				// only when something changed.
				case MENU_START_OVER: {
					boolean playNow = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							playNow = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								playNow = true;
							}
						}
					}
					if (playNow) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Stores the item and opens the progress dialog; onPrepareDialog for that dialog
				// starts the actual fetch.
				case MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// A bound cache service deletes directly; otherwise a DELETE intent carries the
				// URI to AudioCacheService.
				case MENU_DELETE_CACHED_FILE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				// Unknown groups and invalid positions fall back to super's handling and result.
				default: {
					consumed = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return (consumed);
	}

	@Override
	public void onCreate(Bundle icicle) {
		// super.onCreate runs first; the control lookups below rely on the layout it sets through
		// setContentView.
		super.onCreate(icicle);
		setToolbarTitle(R.string.Audio282725_activity_title);

		//  Ensure that we have inflated the media controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls' own ids, which the findViewById calls below
			// depend on.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		//	Set up the play and pause buttons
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

		//	Set up the previous and next buttons
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		//
		// Set up the shuffle and repeat indicators
		//
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}

		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		//	Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without a null check, so the layout must provide
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only while the constructor's -1 sentinel is still present.
		if (defaultColor == -1) {
			defaultColor = ColorUtils.getAppNameResId(this);
		}

		// Whether track info was being shown or fetched
		boolean haveStartingTrack = false;
		// Each key read here must match the one written in onSaveInstanceState.
		if (icicle != null) {
			//	Restore activity state

			//	Track info
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			// True when a fetch was running or the info dialog was open before recreation.
			haveStartingTrack = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			// Restoring the title text through setTrackTitle also restores statusText.
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		// A fresh instance never inherits a pending restart.
		refreshPending = false;

		// While the manager is idle, the source of the playlist is decided here; while it is busy,
		// no second job is started.
		if (!Audio282725_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282725_track_types,
					R.array.Audio282725_track_files);
			if (playlistExpandable) {
				//	Start the playlist loader and update the progress bar
				needRefreshAction = true;
				// Max age 0 is passed when track info was open or being fetched; otherwise the
				// limit is 86400000 ms, one day.
				startPlaylistLoad(showingTrackInfo || haveStartingTrack ? 0 :
						PLAYLIST_MAX_AGE_MILLISECS);
			} else {
				//	Static playlist
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.key = "Audio282725/playlist_768762_703316_282725";
				// Static playlist: built synchronously from the four resource arrays, so the
				// adapter can be installed right away without waiting for a broadcast.
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Audio282725_track_files,
						R.array.Audio282725_track_titles,
						R.array.Audio282725_track_descriptions,
						R.array.Audio282725_track_types);

				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();

				playlist = trackExpander.build();

				//	Now we're ready to set up the recycler view as intended.
				setupAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the restored flag
			// stands.
			if (icicle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio282725_track_types, R.array.Audio282725_track_files);
			}
			// If the manager is expanding, the refresh progress is shown until its broadcast
			// arrives.
			if (Audio282725_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		//	Set up to send volume events to the media controller
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		//	Remember the current display rotation
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// displayRotation stays -1 when no display is returned.
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colors are applied from the theme here; onToolbarSwatchReady may reapply them later.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// DIALOG_TRACK_INFO inflates a fresh layout into trackInfoView; OK and cancel both
			// clear showingTrackInfo, so a closed dialog is not restored after recreation.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog aborts the running fetch and removes the
						// dialog so the next request builds it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			// Other ids go to super.
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The share and refresh items come from this inflated menu and are kept or removed below.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The second null check inside repeats the first, so the share item always ends with the
		// share icon shown as an action.
		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item; its reference lets showRefreshMenu act
		// on it, and a request made before the menu existed is replayed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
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
		// The blinker is stopped so it no longer touches the time view after destruction.
		progressBlinker.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The service reference is dropped; onStop has already unbound the connection.
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		final Audio282725 self = this;

		switch (item.getItemId()) {
			// The list position is saved before the playlist is expanded again.
			case R.id.refresh: {
				consumed = true;
				savePreferences();
				expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}

			// Always shows the no_current_track toast.
			case R.id.goto_current_track: {
				consumed = true;
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}

			// Shuffle items leave consumed false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off: {
				consumed = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				consumed = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// Repeat items count as handled only with a playlist; without one they still go to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			}

			case R.id.stop: {
				consumed = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass()));
				}

				break;
			}

			// The shared text prefers the service's now-playing text, ignoring the no_track
			// placeholder, with a shareable URI appended after a space; otherwise the activity's
			// current item; otherwise listening_to with the app name.
			case R.id.share: {
				consumed = true;
				String nowPlayingText = "";

				// Example: the service plays "Tune" with a shareable URI, so the text is
				// listening_to("Tune") followed by a space and the URI.
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 &&
							!text.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has no track but the playlist has a current
					// index.
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							ColorUtils.getAppName(self, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}

			default: {
				break;
			}
		}
		// Unconsumed items, including the shuffle items, fall through to super.
		return (consumed || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// List position and player state are saved each time the activity leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing, after onCreateDialog has built the dialog once.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			String useTitle;
			TextView textView;

			View heading;
			View line;

			// Fields are copied only while the dialog is meant to show and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				textView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title falls back to the track_has_no_title string.
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						useTitle = trackInfoTitle;
					} else {
						useTitle = getString(R.string.track_has_no_title);
					}
					textView.setText(useTitle);
				}

				// Each optional field shows its heading, separator line and text only when
				// non-empty, and hides all three otherwise; the same pattern repeats for album,
				// year, station info and description.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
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

				heading =
						trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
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

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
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

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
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

				heading =
						trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView =
						(TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						//  Restore the saved scroll position once laid out
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout; scrolling before the
						// description is measured would have no room to move.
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Fetch dispatch: live streams use MetadataFetchTask unless their URL last failed,
			// asset files use AssetInfoTask, and other files use RemoteInfoTask; every path
			// reaches DIALOG_TRACK_INFO through a callback.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				String uri;
				uri = item.uri;

				if (item.type.isLiveStream()) {
					// A URL recorded in lastBadHtml is not fetched again; its dialog shows the
					// item's own fields only.
					if (isNewHtml(uri)) {
						trackInfoItem = item;
						MetadataFetchTask.LoadCallback callback =
								new MetadataFetchTask.LoadCallback() {
									@Override
									public void onResult(ShoutcastInfo result) {
										showTrackInfo(item, result);
									}

									@Override
									public void onError(String badHtml, int status) {
										// Only statuses -3 and -1 mark the URL, so that isNewHtml skips it next time.
										if (status == -3 || status == -1) {
											lastBadHtml = badHtml;
										}
									}
								};
						// The task is stored before it runs so cancelling the progress dialog can
						// stop it.
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(uri);
					} else {
						//  Set up to show whatever's in the existing track info
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					//  Actual audio files may be assets, so deal with them appropriately
					trackInfoItem = item;
					// The callback clears fetch state, removes the progress dialog, then fills the
					// fields before showing the info dialog, keeping the order onPrepareDialog
					// needs.
					TrackInfoCallback callback =
							new TrackInfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo result) {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
									// A null result leaves artist, album and year empty, so their
									// rows are hidden.
									trackInfoArtist = result != null ? result.artist : "";
									trackInfoAlbum = result != null ? result.album : "";
									trackInfoYear = result != null ? result.year : "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);

								}
							};

					if (item.isAsset()) {
						// This is an asset file
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String uriPath;
							String filename;
							String directory;
							filename = item.uri;
							// The playlist folder, or the fixed key when there is no playlist, is
							// joined to the file name; folder "f" and uri "t.mp3" give "f/t.mp3",
							// and an empty folder leaves the name alone.
							directory = playlist != null ? playlist.folder : "Audio282725/playlist_768762_703316_282725";
							if (directory != null && !"".equals(directory)) {
								uriPath = directory + "/" + filename;
							} else {
								uriPath = filename;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened by descriptor.
							assetInfoTask.execute(getAssets().openFd(uriPath));
						} catch (IOException e) {
							// On failure the fetch is abandoned and the dialog falls back to a
							// null result, which shows the title and description only.
							e.printStackTrace();

							//  Cancel everything
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								// Post this back on the UI thread
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// This is a remote file
						RemoteInfoTask itemInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = itemInfoTask;
						itemInfoTask.execute(uri);
					}
				}
			} else {
				// No item to get info for
				if (handler != null) {
					// Post this back on the UI thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Posted rather than run directly, so the dialog is removed after this
							// prepare call returns.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shuffle and repeat submenus check the entry matching the stored modes before the
		// menu opens.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Set the checked item as appropriate
				subMenuItem = subMenu.findItem(getShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Set the checked item as appropriate
				int thisRepeatMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any other repeat mode checks the off entry.
				switch (repeatMode) {
					case OFF: {
						thisRepeatMode = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						thisRepeatMode = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						thisRepeatMode = R.id.repeat_mode_all;
						break;
					}
					default: {
						thisRepeatMode = R.id.repeat_mode_off;
						break;
					}
				}
				subMenuItem = subMenu.findItem(thisRepeatMode);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		//  We get this as a callback from ActivityCompat.requestPermissions().
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				// An interrupted request can return empty arrays, so the length is checked before
				// reading the first result.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// Codes outside the three sound requests go to super.
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending state is cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: EXPANDED status expands again, SAVED reloads within the
		// one-day limit, and other statuses do nothing.
		if (playlistExpandable) {
			boolean expandAgain = false;

			AdHelper.refreshAds();

			PlaylistStatus status = Audio282725_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandAgain = true;
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
			}

			if (expandAgain) {
				expandPlaylist();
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate and must keep the same spelling.
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched (if any)
		if (trackInfoItem != null) {
			// Saved only while a fetch is running, which is how onCreate detects one.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Track Info data
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The dialog text fields are saved even when no dialog shows, so onCreate restores them
		// unchanged.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// State variables
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// Restoring these lets onCreateOptionsMenu rebuild the refresh item and its progress after
		// recreation.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		//  Get the player type
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is requested once until onStop clears both flags.
		if (!serviceBound && !serviceBindRequested) {
			// Bind the service by ourselves
			serviceBindRequested = true;
			// The START action with PLAYER_TYPE is used as the bind intent, matching the play
			// intents sent elsewhere.
			Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The audio receiver listens for state, now-playing text, position, track and error
		// broadcasts from the service.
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
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so on a fresh start the bar stays disabled until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		//  Save the current playlist if it's one that can refresh
		if (playlistExpandable &&
				!Audio282725_PlaylistManager.isSavingOrExpanding(this)) {
			// Expandable playlists are saved on each stop unless the manager is already saving or
			// expanding.
			savePlaylist();
		}

		// A running cache sync is cancelled so it does not redraw the list after the activity is
		// stopped.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Receivers are unregistered and set to null, matching the null checks in onStart.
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

		// Cached views are dropped; the next updateSeekBar and setTrackTitle look them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// Any refresh progress is cleared when the activity stops.
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no toolbar color, so the control bar background is left as is, while text
		// colors are always reapplied and fall back to the theme for -1.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controlBar =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that super.onCreate installs, whose controls onCreate then looks up.
		setContentView(R.layout.audio_main);
	}

	/***************************************************************************
	 *                         Broadcast receivers
	 **************************************************************************/

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean wasSuccessful;
			String action = intent.getAction();

			if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
				wasSuccessful = true;
			} else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
				wasSuccessful = false;
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist becomes the active one
	 * and is synced to the service, a missing one triggers expansion, and errors may end the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				//  Whether the service plays the tracks of the old playlist
				boolean samePlaylist = true;
				// Decided before the playlist is replaced: false with no service or when the
				// service holds a playlist with other tracks, true when the service has no
				// playlist; so audioService is never null when this is true.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					samePlaylist = false;
				}

				// The stored modes override whatever the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio282725_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the adapter is rebuilt, so its current index
					// can mark the playing row.
					syncServicePlaylist(playlist);

					setupAdapter();

					//  Update the shuffle and repeat indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					//  Now we can save the new playlist safely
					savePlaylist();

					// Only then does the service take the new playlist object as well.
					if (samePlaylist) {
						audioService.setPlaylist(Audio282725.this.playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// A paused service on this playlist starts the blinking time display.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved playlist to load, the manager is asked to build one from
				// resources.
				expandPlaylist();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				//  Whether the service plays the tracks of the old playlist
				boolean samePlaylist = true;
				// Same decision as for PLAYLIST_LOADED, but the expanded playlist is not saved
				// here, since the expand intent already asked the manager to save it.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist))) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio282725_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					//  Update the shuffle and repeat indicators
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(Audio282725.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress ends whether or not a playlist came back.
				hideRefreshMenu();
			} else if ("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				//	Nothing to do
			} else if ("com.mivatra.sdfawertasdafasd.Audio282725.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// STATUS holds a PlaylistStatus name; valueOf throws IllegalArgumentException on
				// any other value.
				String status =
						intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus managerStatus =
							PlaylistStatus.valueOf(status);
					// Only ERROR_EXPANDING ends the refresh progress; other statuses are ignored.
					switch (managerStatus) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Keeps the control bar in step with the audio service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this activity's playlist, so
			// another playlist's progress never moves this bar.
			if (Audio282725.this.isPlayingCurrentPlaylist()) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

					// STATE must hold a PlaybackState name; valueOf throws on any other value,
					// including null.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the pause button, stops the blinker with the time
						// visible, and resets progress to 0:00.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null &&
									currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						// Stopped resets progress, shows the play button and blanks the title
						// unless it already shows the no_track text.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if (progressBlinker != null &&
									currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						// Playing calls updateSeekBar, which restarts the once-a-second progress
						// updates.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (progressBlinker != null &&
									currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}

						// Paused starts blinking the current time.
						case Paused: {
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						}

						default: {
							break;
						}
					}
					// The list is redrawn after every state change so row states follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates apply only while a seek bar is cached.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; non-empty text is blanked while the
					// service is stopped and a real title is still shown.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
					// The service's error message replaces the title.
					String error = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/***************************************************************************
	 *                            Asynchronous tasks
	 **************************************************************************/

	/**
	 * CacheSyncTask runs through the playlist items and makes sure that each
	 * cache record's downloaded flag and playback state are up to date. If any
	 * record changes, the list is refreshed after the task is complete.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, as doInBackground dereferences it without a check.
		 */
		Audio282725 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// dirty becomes true whenever any cache record is changed, which tells onPostExecute
			// to redraw.
			boolean dirty;
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				String uri;
				CacheItem cacheItem;
				CacheItem.CacheState cacheState;
				// When storage is unavailable hasCachedFile stays false, so every record marked
				// downloaded is reset to not downloaded.
				boolean useCache = CacheSettings.isStorageAvailable();
				boolean continueQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
				int itemCount;

				// With a service, play states are reconciled as well; without one only downloaded
				// flags are checked.
				if (activity.audioService != null) {
					AudioItem currentItem;
					boolean samePlaylist;
					samePlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem =
								activity.audioService.getCurrentItem();
					} else {
						// AudioItem.empty() stands in when the service plays another playlist, so
						// the playing-state checks below match nothing.
						currentItem = AudioItem.empty();
					}
					boolean currentIsStreaming;
					boolean matchesCurrent = false;
					dirty = false;
					itemCount = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int index = 0;
					     index < itemCount && !isCancelled(); index++) {

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							uri = item.uri;
							matchesCurrent = item.isSameTrack(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								cacheItem =
										activity.audioCacheService.getItem(uri);
								// A record marked downloaded whose file no longer exists is marked
								// not downloaded.
								if (cacheItem.downloaded) {
									boolean hasCachedFile = false;
									if (useCache &&
											activity.audioCacheService != null &&
											uri != null && uri.length() > 0) {
										String path = activity.audioCacheService.getFilePath(uri);
										File file = new File(path);
										hasCachedFile = file.exists();
									}
									if (!hasCachedFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										dirty = true;
									}
								}
								cacheState = cacheItem.state;

								// Queued records are downloaded again only when auto-download is
								// on, and only for downloadable items that are not live streams.
								if (continueQueuedDownloads &&
										cacheState ==
												CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.download(item.uri, false, false);
										}
									}
								} else if (cacheState ==
										CacheItem.CacheState.PLAYING ||
										cacheState ==
												CacheItem.CacheState.STREAMING) {
									// A record left as playing or streaming is set to STOPPED
									// unless it is the service's current track on this playlist.
									if (!samePlaylist || !matchesCurrent) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track's record then takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (samePlaylist && matchesCurrent) {
								if (activity.audioService.isPlaying()) {
									currentIsStreaming =
											activity.audioService.isStreaming();
									if (currentIsStreaming) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					dirty = false;
					itemCount = activity.playlist.size();
					for (int index = 0;
					     index < itemCount && !isCancelled(); index++) {

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								cacheItem =
										activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean hasCachedFile = false;
									if (useCache &&
											activity.audioCacheService != null &&
											uri != null && uri.length() > 0) {
										String path = activity.audioCacheService.getFilePath(uri);
										File file = new File(path);
										hasCachedFile = file.exists();
									}
									if (!hasCachedFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										dirty = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist == null) {
				} else if (activity.audioCacheService == null) {
				}
				dirty = false;
			}
			// The result is boxed because the task is declared with raw Object types.
			return (new Boolean(dirty));
		}

		@Override
		protected final void onPostExecute(Object dirtyObject) {
			Boolean dirty = (Boolean) dirtyObject;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && dirty) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

	/***************************************************************************
	 *                           Service management
	 **************************************************************************/

	/*
	 *  A service connection that interacts with the AudioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
		 * android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's serviceReference, so the binder must be a
			// ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The seek bar is refreshed once the service is known, enabling it if this playlist is
			// playing.
			updateSeekBar();

			// A service already paused starts the blinking time display.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist of the same tracks has its playlist adopted
				// by the activity and adapter, so both share one object; a different one is left
				// alone; an empty or missing one is replaced by the activity's.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					//  If the service plays the same tracks, adopt its playlist
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's object keeps its current index and playback state
						// on screen.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					//  The service has no playlist yet; give it ours
					audioService.setPlaylist(playlist);
					// Autoplay is off when handing over the playlist, so connecting does not start
					// playback on its own.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A restart requested before the connection runs now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			//  Update the shuffle and repeat indicators
			updateShuffleIcon(getShuffleMode());
			// Indicators follow the stored modes.
			updateRepeatIcon(getRepeatMode());
		}

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared on disconnect.
			serviceBound = false;
		}
	};

	/*
	 *  A service connection that interacts with the AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is taken from the binder's serviceReference, then asked to queue a
			// load of this screen's cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			//  Request the cache and apply it
			audioCacheService.queueLoad("Audio282725_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// A lost connection also drops the pending download.
			cacheBound = false;
			pendingDownload = null;
		}
	};


	/***************************************************************************
	 *                               Blinker
	 **************************************************************************/

	//  Blinks the current time view while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility, so the time view alternates between shown and hidden;
			// callers that stop it set the view back to VISIBLE.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips only while the view exists.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * A Runnable used by updateSeekBar() to update the seek bar and the current
	 * time once a second while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Stops without rescheduling once the service reference is gone.
			if (audioService == null) {
				return;
			} else {
				// Reads the field on each run, so it stops once onStop sets seekBar to null.
				SeekBar theSeekBar = seekBar;
				if (theSeekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself every 1000 ms only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
}
