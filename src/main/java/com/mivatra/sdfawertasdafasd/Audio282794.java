/*
 * Screen that lists one playlist's tracks and drives playback through a bound AudioService, with
 * an AudioCacheService bound for cached files. The playlist is either built at once from four
 * resource arrays or requested from Audio282794_PlaylistManager, which later broadcasts the
 * result; PlaylistManagerReceiver then reads it from that class's static current playlist. Player
 * state comes back two ways: directly from the bound service, and through AudioServiceReceiver
 * broadcasts that update the seek bar, title and play/pause buttons. Shuffle and repeat choices
 * live in a shared-preferences file and are copied into both the local and the service playlist.
 * Setting a track as a sound can need the write-settings screen and then the storage permission,
 * so the request code and track index are parked in fields until those replies arrive. Track info
 * uses dialog 3 as a progress dialog while a task fetches tags or stream data, then dialog 2 to
 * show the result.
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

public class Audio282794 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	private static boolean logEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * -1 means not looked up yet; onCreate fills it from ColorUtils, and the share actions pass it
	 * to ColorUtils.getAppName for their fallback text.
	 */
	int accentIndex = -1;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; nearly every method checks it
	 * for null because controls can be used before binding completes.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private final Handler handler = new Handler();
	/**
	 * Bound in onStart and playTrack and unbound in onStop; on connect it brings the service's
	 * playlist and this screen's playlist into agreement.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder handed back is a ServiceBinder whose serviceReference points at the
			// running service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// updateSeekBar reads audioService, so it has to run after the field is assigned.
			updateSeekBar();
			// Reconnecting to a paused player restarts the blinking elapsed time that a Paused
			// broadcast would otherwise have started.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// A service with no tracks simply takes this screen's list, positioned at
					// index 0 and without auto play, so nothing starts playing.
					if (serviceList == null || serviceList.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						// When both lists hold the same tracks, the screen adopts the service's
						// own instance so the current index and playback state seen here are the
						// service's; the adapter is switched to that instance too.
						if (playlist.isSameAs(serviceList))
						{
							playlist = serviceList;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(playlist);
							}
						}
					}

					// A refresh that asked for playback before the service was bound is carried
					// out here, starting from the first track.
					if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}

			// Icons follow the stored preferences, not the service, so they show the user's last
			// choice even when the service holds another list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cache service connection; on connect it queues loading of this screen's cache data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.queueLoad("Audio282794_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A cache session object has no meaning once the cache service is gone.
			downloadMonitor = null;
		}
	};
	// Makes the elapsed time blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Runs on each BlinkTimer tick: applies the current blinkVisible state and then flips it,
		// so with the initial false the first tick hides the time and the second shows it.
		@Override
		public void run()
		{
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
	 * Refreshes the seek bar once a second and reposts itself only while the service reports
	 * playing, so the loop stops by itself on pause or stop and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the player has no position yet, so the time text
					// falls back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Keeps onStart from binding a second time while a bind is already in progress; onStop resets
	 * it along with serviceBound.
	 */
	private boolean serviceStarted = false;
	/**
	 * The four menu flags and shareActionVisible gate which context menu entries are added and
	 * which of their selections are acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * When true, the next point where both the playlist and the service exist starts playback at
	 * track 0 and clears the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True when the resource arrays need the playlist manager to build the list; it decides
	 * between loading and building directly in onCreate, and whether onStop and onRestart talk to
	 * the manager.
	 */
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Together with pendingTrackIndex this holds a set-as-sound request across permission dialogs
	 * and the settings screen; -1 in either means nothing is pending, and codes 1, 2 and 3 stand
	 * for ringtone, notification and alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and stays null when needRefresh
	 * removes it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Starting tint for the controls until applyThemeColors sets theme-based colors.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * The track whose info is being fetched while dialog 3 is showing; saved in instance state so
	 * a recreated screen can resume the fetch.
	 */
	AudioItem gettingTrackInfoItem;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * True while dialog 2 is up; onCreate uses it to reload the playlist with no age allowance,
	 * and onSaveInstanceState to capture the scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private CacheSyncTask syncTask;
	/**
	 * Vertical scroll of the description in dialog 2, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private CacheSession downloadMonitor;
	private int controlsBackgroundColor;
	private String statusText;
	TrackInfoTask trackInfoTask;
	private TextView trackTitleView;
	/**
	 * Text passed to the metadata task's error callback for codes -3 and -1; isNewHtml compares
	 * stream addresses against it so that address is not fetched again.
	 */
	volatile String lastBadHtml;
	private int rotation = -1;
	/**
	 * The trackInfo strings are the contents of dialog 2; they are filled before showDialog(2) and
	 * saved in instance state so a recreated dialog shows the same data.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Playlist playlist;
	private boolean blinkVisible = false;
	/**
	 * Builds the share text for one track. An untitled track is described by its uri alone (or by
	 * an empty name); a titled one gets its non-empty artist, album and year appended in
	 * parentheses, joined by commas, then the uri when it is shareable. Example: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)" before formatting with the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String itemName = "";
		if (item != null)
		{
			itemName = item.title;
			// The local names author, composer and performer below hold the item's artist, album
			// and year in that order.
			if (itemName == null || itemName.length() == 0)
			{
				if (item.uri == null || item.uri.length() == 0)
				{
					itemName = "";
				}
				else
				{
					itemName = item.uri;
				}
			}
			else
			{
				String author = item.artist;
				String composer = item.album;
				String performer = item.year;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasPerformer = performer != null && performer.length() > 0;
				if (hasAuthor || hasComposer || hasPerformer)
				{
					itemName = itemName + " (";
					if (hasAuthor)
					{
						itemName = itemName + author;
						if (hasComposer)
						{
							itemName = itemName + ", " + composer;
						}
						if (hasPerformer)
						{
							itemName = itemName + ", " + performer;
						}
					}
					else if (hasComposer)
					{
						itemName = itemName + composer;
						if (hasPerformer)
						{
							itemName = itemName + ", " + performer;
						}
					}
					else if (hasPerformer)
					{
						itemName = itemName + performer;
					}
					itemName = itemName + ")";
				}
				// The uri is added only on the titled branch; on the untitled branch it is already
				// the whole name.
				if (item.hasShareableUri())
				{
					if (itemName.length() > 0)
					{
						itemName = itemName + " ";
					}
					itemName = itemName + item.uri;
				}
			}
		}
		String shareText = getString(R.string.listening_to, itemName);
		return shareText;
	}

	/**
	 * Records the request, then either acts at once when storage permission is already held or
	 * asks for it, first through an explanation dialog when the platform says one should be shown.
	 * The grant or refusal arrives in onRequestPermissionsResult, which reads pendingTrackIndex,
	 * so both fields must be set before any request is made.
	 */
	private void checkAndRequestPermission(int requestCode, int trackIndex)
	{
		final int permissionRequestCode = requestCode;

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck =
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the field rather than the local copy, so a cleared
									// request (-1) would be what gets sent.
									ActivityCompat.requestPermissions(Audio282794.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Declining clears the pending request so a later permission
									// result cannot act on a stale track.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequestCode);
			}
		}
		else
		{
			// Permission already granted: codes 1, 2 and 3 map to ringtone, notification and
			// alarm, and any other code does nothing before the pending state is cleared.
			switch (permissionRequestCode)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, accepting a copy no older
	 * than maxAgeMillis; the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent =
			new Intent("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.action.LOAD", null,
				this, Audio282794_PlaylistManager.class);
		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282794_playlist.json"
			);
		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis
			);
		startService(intent);
	}

	/**
	 * Final step of the track-info flow for stream data or a failed lookup. It clears the task
	 * state at once, then posts the dialog work to the handler, which belongs to the thread that
	 * built the activity, so callers on other threads do not touch dialogs directly.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post
				(
					new Runnable()
					{
						@Override
						public void run()
						{
							// The progress dialog is removed rather than dismissed, so the next
							// showDialog(3) builds a fresh one.
							removeDialog(3);

							// The sentinel is compared by reference, so only the instance that
							// ShoutcastInfo.empty() returns counts as no data.
							if (info != null && info != ShoutcastInfo.empty())
							{
								String separator = System.getProperty("line.separator");

								// With a song title from the stream the title reads item title,
								// blank line, song title; otherwise only the item title.
								if (info.getSongTitle().length() > 0)
								{
									trackInfoTitle = item.title
										+ separator + separator
										+ info.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.title;
								}
								// The stream block lists status (a non-zero status means online),
								// current and unique listeners, peak, maximum and bitrate, one per
								// line.
								trackInfoShoutcast =
									(
										info.status != 0 ? getString(R.string.metadata_status_online) :
											getString(R.string.metadata_status_offline)
									)
										+ separator
										+ getString(R.string.metadata_current_listeners, info.currentListeners,
											info.uniqueListeners)
										+ separator
										+ getString(R.string.metadata_peak_listeners, info.peakListeners)
										+ separator
										+ getString(R.string.metadata_max_listeners, info.maxListeners)
										+ separator
										+ getString(R.string.metadata_bitrate, info.bitrate);
							}
							else
							{
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are blanked because stream info has none,
							// which makes onPrepareDialog hide those rows.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);

							isNewHtml(item.uri);
						}
					}
				);
		}
	}

	// The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
	// trackInfo fields.
	void makeTrackInfoMessage()
	{
	}

	void resetDialogState()
	{
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// Looked up on every call because the controls come from an inflated stub and may be
		// missing.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				// Shuffle on only tints the icon already shown; the other modes also reset the
				// drawable to the plain shuffle icon.
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode everywhere it is held: the local list, the service list, the icon,
	 * the stored preference, and an optional toast. The local list is shuffled first so the
	 * service list can be compared against its new order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// A null playlist skips the local step, but the service list and preference are still
			// updated.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled separately only when hasSameOrder says it
				// differs from the local list.
				if (playlist == null || !serviceList.hasSameOrder(playlist))
				{
					// Gives the service's list its own shuffled order, since hasSameOrder reported
					// it differs from the local list.
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs =
			getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString
					(
						"PLAYLIST_MODE",
						mode.name()
					);
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// after this returns.
				prefsEditor.commit();
			}
		}

		// Menu-driven calls pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					// Repeat one gets its own drawable; repeat all and off share the plain repeat
					// icon and differ only in tint.
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service first, then the local list, icon,
	 * preference under REPEAT_MODE, and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs =
			getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString
					(
						"REPEAT_MODE",
						mode.name()
					);
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant;
	 * dismissing by back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog
	(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The service's playing flag counts only when the service is on this screen's playlist;
	 * otherwise the play button shows even while another list is playing.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingCurrentPlaylist();

		// Button views are looked up lazily and cached because the first call can come before the
		// controls are inflated.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null address other than the last one recorded as failing; null is never
	 * treated as new.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Needs the cache service to map the uri to a file path, so it reports false while that
	 * service is unbound.
	 */
	private boolean cacheFileExists(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Used on devices where this app cannot yet write system settings. Stores the pending request,
	 * then on OK opens the system screen for this app with request code 50; onActivityResult picks
	 * the request up again when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData
								(
									Uri.parse("package:com.mivatra.sdfawertasdafasd")
								);
							// Request code 50 is the value onActivityResult checks for.
							startActivityForResult(permissionIntent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Hands a freshly loaded playlist to the service, keeping the track that is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until both the service and a new list exist; a service with no list gets
		// the new list as is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// Called before the comparisons below.
				Playlist.prepare();
				// When the service still holds the old local list, the new list is handed over
				// without changing its index; otherwise it is handed over only if it holds the
				// same tracks as the service's list.
				if (!serviceList.matches((Object) playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only if its item is the one actually playing.
					// If not, the new list is searched for that item, then for its uri; for
					// example, a playing track that moved from index 3 to 5 ends up at 5.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1
						|| !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index not found in the new list (-1) leaves the new list's current index
					// as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so the screen reports what the player is
				// really doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means use the toolbar theme's primary text color; any other value becomes the primary
	 * color. The secondary color is derived from the theme and the primary, or equals the primary
	 * when no toolbar theme exists, and is used for the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int customColor)
	{
		if (customColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId
				(
					this,
					R.attr.toolbar_theme
				);
			// With no toolbar theme and no custom color, primaryColor keeps its previous value.
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor
					(
						ThemeUtils.getThemedContext(this, toolbarTheme)
					);
			}
		}
		else
		{
			primaryColor = customColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId
			(
				this,
				R.attr.toolbar_theme
			);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor
				(
					ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryColor
				);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView elapsedView = (TextView) findViewById(R.id.time_total);
		if (elapsedView != null)
		{
			elapsedView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * holds an item, and that it is not a live stream, showing a toast and stopping at the first
	 * failure. The actual change is done by SetRingtoneService, whose outcome comes back as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// isNonPhoneDevice returns false only when a telephony manager exists and reports phone
		// type none; only the ringtone type is refused then.
		if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent =
			new Intent(Audio282794.this, SetRingtoneService.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
		// The playlist folder is passed so the service can find asset tracks, which live under
		// that folder.
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Makes a track current and starts it. The item comes from the adapter, and nothing is sent
	 * while the service is unbound or the index gives no item. The service gets the whole list
	 * with auto play off, then a play intent carrying the index.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		// recyclerView is assigned in onCreate before any path that reaches here.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent =
				new Intent
					(
						audioService.getPlayAction(), null,
						Audio282794.this, audioService.getClass()
					);
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar read the now-playing text again,
			// since it sets the title only when this is null.
			trackTitleView = null;
			// Starting play before binding completes binds now; the connection callback then
			// updates the seek bar.
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String statusText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(statusText);
		}
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		switch (ringtoneType)
		{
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
	 * statusText keeps the text for instance state and for the Stopped checks in
	 * AudioServiceReceiver, even when the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it
	 * afterwards. A starting list with this screen's key, modes and owner class is placed in the
	 * manager's static slot before the intent is sent; the reply is PLAYLIST_EXPANDED or an ERROR
	 * broadcast, and the spinner runs meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent =
			new Intent("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio282794_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.key = "Audio282794/playlist_768762_703316_282794";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// This local playlist shadows the field; the field changes only when the manager's reply
		// arrives.
		Playlist playlist = expander.build();

		Audio282794_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282794_track_files
			);
		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282794_track_titles
			);
		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282794_track_descriptions
			);
		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282794_track_types
			);

		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282794_playlist.json"
			);

		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);
		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Builds the adapter on first use, otherwise points it at the current playlist. It then
	 * restores the list scroll saved by savePlaybackState, and carries out a pending refresh when
	 * the service is stopped, or paused on a different playlist.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter
					(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio282794
					);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is private to this activity and separate from the shared mode
			// preferences file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listPosition);
				}
			}

			if (refreshPending)
			{
				if (playlist != null && audioService != null)
				{
					boolean samePlaylist =
						playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !samePlaylist))
					{
						playTrack(0);
					}
					// The flag is cleared only when both the playlist and the service were
					// present; otherwise it waits for a later call or for the service connection.
					refreshPending = false;
				}
			}
		}
	}

	/**
	 * The stored preference wins, with OFF as the default. The local list, then the service, then
	 * OFF are used only when no preferences object is returned; Enum.valueOf throws
	 * IllegalArgumentException on a stored name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf
				(
					prefs.getString
						(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()
						)
				);
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf
				(
					prefs.getString
						(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()
						)
				);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is) under listIndex, plus the playlist's
	 * state name and current index, in the activity's private preferences; it is skipped while the
	 * layout manager is null.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
			{
				listPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt
						(
							"listIndex",
							listPosition
						);
					if (playlist != null)
					{
						prefsEditor.putString
							(
								"playerState",
								playlist.playbackState.name()
							);
						prefsEditor.putInt
							(
								"currentTrack",
								playlist.getCurrentIndex()
							);
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist holds the
	 * same tracks; whether the service is playing is not checked.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean sameFlag = false;
		if (audioService != null && playlist != null)
		{
			sameFlag = playlist.isSameAs(audioService.getPlaylist());
		}
		return sameFlag;
	}

	/**
	 * Below Android M there is no runtime write-settings grant, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True when no telephony manager is available or the phone type is anything but none.
	 */
	private boolean isNonPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before the menu exists the request is only remembered; onCreateOptionsMenu then starts the
	 * spinner.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Safe to call before the menu exists; it also drops any deferred spinner request.
	 */
	void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each time because onStop clears it. It is enabled only when the
	 * service is on this playlist; then it takes its max from the duration, shows position and
	 * total time, restarts the one-second updater while playing, installs the drag listener and
	 * syncs the play/pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is set from the service only when no view is cached, which happens
					// after onStop or playTrack.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener
					(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// fromUser filters out setProgress calls made by this code, so
								// only drags seek; while another playlist plays, a drag moves only
								// the time label.
								if (fromUser && audioService != null)
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}

									String timeString = TimeFormatter.format(progress);
									setCurrentTime(timeString);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						}
					);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist travels through the manager's static slot, so it must be set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.action.SAVE", null,
				this, Audio282794_PlaylistManager.class);
		intent.putExtra
			(
				"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
				"Audio282794_playlist.json"
			);

		Audio282794_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public final void onTrackSelected(int trackIndex)
	{
		// Negative indexes from the adapter are ignored.
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			String eventName = getEventName();
			String analyticsLabel = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids encode the action and the item id carries the track index; onContextItemSelected
	 * reads both back. The ringtone entry needs isNonPhoneDevice to be true, and the info entry
	 * needs a non-null item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isNonPhoneDevice())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio282794_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent screen class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		String[] parentNameStrings =
			res.getStringArray
				(
					R.array.activity_000_classes
				);
		return parentNameStrings;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * isReachable is asked with the material argument, using the shared static checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Returning from the settings screen with permission granted moves on to the
				// storage permission check for the same request; returning without it drops the
				// request.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					checkAndRequestPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play hands the local list to the service and
	 * starts at its current index with player type 0; previous and next go to the service only
	 * when it holds this playlist, otherwise they just move the local index and redraw rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int itemId = view.getId();
			if (itemId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent =
						new Intent
							(
								audioService.getPlayAction(), null,
								Audio282794.this, audioService.getClass()
							);
					int startTrackNum = 0;
					if (playlist != null)
					{
						startTrackNum = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", startTrackNum);
					serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					String eventName = getEventName();
					String analyticsLabel = getActivityTitleForAnalytics();
				}
			}
			else if (itemId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
						new Intent
							(
								audioService.getPauseAction(), null,
								Audio282794.this, audioService.getClass()
							);
					startService(serviceIntent);
				}
			}
			else if (itemId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
						new Intent
							(
								audioService.getStopAction(), null,
								Audio282794.this, audioService.getClass()
							);
					startService(serviceIntent);
				}
			}
			else if (itemId == R.id.prev)
			{
				// isPlayingCurrentPlaylist is true only with a non-null audioService, which guards
				// the calls below.
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent =
						new Intent
							(
								audioService.getPreviousAction(), null,
								Audio282794.this, audioService.getClass()
							);
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio282794.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (itemId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent =
						new Intent
							(
								audioService.getNextAction(), null,
								Audio282794.this, audioService.getClass()
							);
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio282794.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (itemId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL counts as on, so the button turns it off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode
						(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
						);
				}
				else
				{
					setShuffleMode
						(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
						);
				}
			}
			else if (itemId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode
							(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
							);
						break;
					case ONE_TRACK:
						setRepeatMode
							(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
							);
						break;
					case ALL_TRACKS:
						setRepeatMode
							(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
							);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		// The item id is the track index; -1 means the item did not come from a track menu and
		// goes to the superclass.
		int index = item.getItemId();
		if (index != -1)
		{
			// Groups 1 to 6 are the ones added in onCreateTrackContextMenu
			switch (item.getGroupId())
			{
				// Groups 1 to 3 first make sure system settings can be written, then go through
				// the storage permission check with the matching request code.
				case 1:
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							checkAndRequestPermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							checkAndRequestPermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							checkAndRequestPermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4:
				{
					if (shareMenuEnabled)
					{
						// Builds a plain-text share of the track, with an app-name message when
						// the description is empty; an intent is started only if an item was
						// found.
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null)
							{
								String shareText = describeItem(item1);
								if (shareText.length() == 0)
								{
									shareText = getString
										(
											R.string.listening_to,
											ColorUtils.getAppName(this, accentIndex)
										);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(Audio282794.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio282794.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							// dialog 3 shows progress, and onPrepareDialog starts the fetch for
							// gettingTrackInfoItem, so the field must be set before showDialog.
							boolean isLiveStream = selectedItem.type.isLiveStream();
							gettingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							// Only downloadable, non-live tracks are fetched; without a bound
							// cache service the download goes as an intent with the same auto play
							// flag that the direct call passes as its third argument.
							if (item1.isDownloadable() && !item1.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(item1.uri, false, true);
								}
								else
								{
									Intent intent = new Intent
										(
											"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);
									intent.putExtra
										(
											"com.mivatra.sdfawertasdafasd.extra.FROM_URI",
											item1.uri
										);
									intent.putExtra
										(
											"com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
											true
										);
									startService(intent);
								}
								String eventName = getEventName();
								String analyticsLabel = getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							// Same as the previous group but without auto play.
							if (item1.isDownloadable() && !item1.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(item1.uri, false, false);
								}
								else
								{
									Intent intent = new Intent
										(
											"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);
									intent.putExtra
										(
											"com.mivatra.sdfawertasdafasd.extra.FROM_URI",
											item1.uri
										);
									intent.putExtra
										(
											"com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
											false
										);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							cacheService.cancelDownload(item1.uri);
						}
					}
					break;
				}
				case 14:
				{
					playTrack(index);
					String eventName = getEventName();
					String analyticsLabel = getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(index);
					String eventName = getEventName();
					String analyticsLabel = getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause and stop act only when the chosen row is the current track of the list
					// the service is playing.
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent =
							new Intent
								(
									audioService.getPauseAction(), null,
									Audio282794.this, audioService.getClass()
								);
						startService(intent);
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent =
							new Intent
								(
									audioService.getStopAction(), null,
									Audio282794.this, audioService.getClass()
								);
						startService(intent);
					}
					break;
				}
				// Resets a track's stored progress to 0. For the current track of the active list
				// the player also seeks to the start; otherwise only the cache record changes,
				// which needs the cache service. Rows are redrawn only when something changed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean didSomething = false;
						if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							didSomething = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
								didSomething = true;
							}
						}
						if (didSomething)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null)
						{
							if (cacheService != null)
							{
								// The cache service deletes the file directly when bound;
								// otherwise a DELETE intent starts it.
								cacheService.deleteCachedFile(item1.uri);
							}
							else
							{
								Intent intent = new Intent
									(
										"com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
								intent.putExtra
									(
										"com.mivatra.sdfawertasdafasd.extra.FROM_URI",
										item1.uri
									);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					// Unknown groups return the superclass result directly and skip the handled
					// flag below.
					return super.onContextItemSelected(item);
				}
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
	 * Order matters: the controls stub is inflated before buttons are looked up, the list view is
	 * set up before any playlist path calls refreshAdapter, and saved state is restored before
	 * choosing between loading and building the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282794_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so the control views stay findable by
			// their ids.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentIndex == -1)
		{
			accentIndex = ColorUtils.getAppNameResId(this);
		}

		boolean restoreTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Keys match those written in onSaveInstanceState; missing strings come back null.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoreTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;

		// When the manager is already loading, no second load starts; a fresh start only
		// recomputes whether expansion is needed, and a spinner is shown if an expansion is under
		// way.
		if (!Audio282794_PlaylistManager.isLoading(this))
		{

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio282794_track_types,
				R.array.Audio282794_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// Reload right away when track info is being restored, else accept a day old copy
				long maxAge = 86400000L;
				// For example, a normal start accepts a saved list up to 86400000 ms (24 × 60 × 60
				// × 1000) old, while a screen restoring track info forces a reload.
				if (showingTrackInfo || restoreTrackInfo)
				{
					maxAge = 0L;
				}

				loadPlaylist(maxAge);

			}
			else
			{
				// A list that needs no expansion is built synchronously from the four resource
				// arrays with the stored modes, and the adapter is filled at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio282794/playlist_768762_703316_282794";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources
					(
						this,
						R.array.Audio282794_track_files,
						R.array.Audio282794_track_titles,
						R.array.Audio282794_track_descriptions,
						R.array.Audio282794_track_types
					);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio282794_track_types,
					R.array.Audio282794_track_files);

				needRefresh = playlistExpandable;
			}

			if (Audio282794_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Initial colors from the toolbar theme; onToolbarSwatchReady applies them again once a
		// swatch exists.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. Dialog 3 is the progress dialog; cancelling it
	 * aborts a running task and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog retval = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView =
					LayoutInflater
						.from(this)
						.inflate(R.layout.audio_track_info, null);
				retval =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton
							(
								android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int button)
									{
										// Clearing the flag stops onSaveInstanceState from
										// restoring the dialog after rotation.
										showingTrackInfo = false;
									}
								}
							)
						.setOnCancelListener
							(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}
							)
						.create();
				break;
			}
			case 3:
			{
				ProgressDialog pD = new ProgressDialog(this);
				retval = pD;
				pD.setMessage(getString(R.string.getting_track_info));
				pD.setIndeterminate(true);
				pD.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// With no running task, cancelling only closes the dialog and
								// leaves gettingTrackInfoItem set.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						}
					);
				break;
			}
			default:
				retval = super.onCreateDialog(id);
				break;
		}
		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is made an always-visible action with the share icon; otherwise it is
		// removed.
		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefresh is true; a spinner requested earlier
		// starts now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer, cancels any track info task and drops references; unbinding and
	 * receivers are handled in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinkTimer.stop();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Options menu actions. The items that return false here, such as the shuffle modes, still
	 * pass to the superclass after acting.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;

		switch (menuItem.getItemId())
		{
			// Always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio282794.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				String shareText = "";
				// Prefers the service's now-playing text, unless it is the no-track placeholder,
				// and appends the playing item's uri when shareable; without a track in the
				// service, the local current item is described; an empty result falls back to the
				// app name.
				if (audioService != null && audioService.hasTrack())
				{
					String playerText = audioService.getNowPlayingText();
					if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, playerText);
					}
					AudioItem playerItem = audioService.getCurrentItem();
					if (playerItem != null)
					{
						if (playerItem.hasShareableUri())
						{
							if (shareText.length() > 0)
							{
								shareText = shareText + " ";
							}
							shareText = shareText + playerItem.uri;
						}
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = describeItem(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString
						(
							R.string.listening_to,
							ColorUtils.getAppName(this, accentIndex)
						);
				}
				Intent shareIntent =
					new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.refresh:
				// List position and state are saved before the playlist is rebuilt.
				savePlaybackState();

				expandPlaylist();
				String eventName = getEventName();
				String analyticsLabel = getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat choices from the menu need a local playlist; without one the item is left to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent =
						new Intent
							(
								audioService.getStopAction(), null,
								Audio282794.this, audioService.getClass()
							);
					startService(serviceIntent);
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Saves list scroll and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, hiding each heading, rule and text together when
	 * its value is empty. For dialog 3 it starts the fetch matching the item: stream data for live
	 * streams, tags from an asset or a remote file otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView =
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLineView =
					trackInfoView.findViewById(R.id.album_line);
				TextView albumView =
					(TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLineView =
					trackInfoView.findViewById(R.id.year_line);
				TextView yearView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView =
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView =
					(TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout; scrolling before
							// layout would have no effect.
							scrollView.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				// A live stream whose address matches the last failure skips the network fetch and
				// shows the dialog without stream data.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						gettingTrackInfoItem = item;

						MetadataFetchTask task =
							new MetadataFetchTask
								(
									new MetadataFetchTask.LoadCallback()
									{
										public void onRemoteTrackInfoStart()
										{
										}

										public void onError(String text, int code)
										{
											// Only codes -3 and -1 record the address, so other
											// errors allow a retry on the next request.
											if (code == -3 || code == -1)
											{
												lastBadHtml = text;
											}
										}

										public void onResult(ShoutcastInfo shoutcastInfo)
										{
											showTrackInfo(item, shoutcastInfo);
										}

										public void onLocalTrackInfo(TrackInfo attributes)
										{
											showTrackInfo(item, ShoutcastInfo.empty());
										}

										public void onLocalTrackInfoStart()
										{
										}
									}
								);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						// Fills the dialog directly rather than through showTrackInfo; null
						// attributes give empty artist, album and year, which hides those rows.
						public void onTrackInfo(TrackInfo attributes)
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
							trackInfoArtist = attributes != null ? attributes.artist : "";
							trackInfoAlbum = attributes != null ? attributes.album : "";
							trackInfoYear = attributes != null ? attributes.year : "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}

						public void onRemoteTrackInfo(ShoutcastInfo shoutcastInfo)
						{
							showTrackInfo(item, shoutcastInfo);
						}

						public void onRemoteTrackInfoStart()
						{
						}

						public void onRemoteTrackInfoStop()
						{
						}

						public void onLocalTrackInfoStart()
						{
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String subPath = item.uri;
							// Asset paths are relative to the playlist folder; for example folder
							// "F" and uri "a.mp3" open "F/a.mp3", and an empty folder leaves the
							// uri unchanged.
							String folder = playlist != null ? playlist.folder : "Audio282794/playlist_768762_703316_282794";
							if (folder != null && !"".equals(folder))
							{
								subPath = folder + "/" + subPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(subPath)});
						}
						catch (IOException excep)
						{
							// When the asset cannot be opened, the dialog still shows the title
							// and description, with no tag data.
							excep.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);

												showTrackInfo(item, ShoutcastInfo.empty());
											}
										}
									);
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No item to fetch, for example after recreation without saved state, so the
				// progress dialog is only removed.
				if (handler != null)
				{
					handler.post
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							}
						);
				}
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored modes; any shuffle mode other than SEQUENTIAL
	 * checks the on item, and an unexpected repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu =
				shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				MenuItem currentShuffleModeItem = null;
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					currentShuffleModeItem =
						shuffleMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					currentShuffleModeItem =
						shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (currentShuffleModeItem != null)
				{
					currentShuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				MenuItem currentRepeatModeItem = null;
				switch (currentRepeatMode)
				{
					case OFF:
						currentRepeatModeItem =
							repeatMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						currentRepeatModeItem =
							repeatMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						currentRepeatModeItem =
							repeatMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						currentRepeatModeItem =
							repeatMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (currentRepeatModeItem != null)
				{
					currentRepeatModeItem.setChecked(true);
				}
			}
		}
		boolean needsInflating =
			super.onPrepareOptionsMenu(menu);
		return needsInflating;
	}

	/**
	 * The track comes from pendingTrackIndex, set by checkAndRequestPermission; an empty or
	 * refused result does nothing. Pending state is cleared after every code, including those
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult
					(
						requestCode,
						permissions,
						grantResults
					);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-built playlists are refreshed: a list still in the EXPANDED status is
		// expanded again, and a SAVED one is reloaded with a one-day age allowance.
		if (playlistExpandable)
		{
			AdHelper.refreshAds();
			PlaylistStatus stat = Audio282794_PlaylistManager.getStatus(this);
			if (stat == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (stat == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys read back in onCreate. The scroll offset is read from the live dialog view
	 * only while it is showing; otherwise no scroll key is written and the restore uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable
				(
					"GettingTrackInfo",
					gettingTrackInfoItem
				);
		}

		outState.putString
			(
				"LastBad7Html",
				lastBadHtml
			);
		outState.putBoolean
			(
				"ShowingTrackInfo",
				showingTrackInfo
			);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and player type 0 unless already bound or a bind was already
		// made; the connection callback does the playlist reconciliation.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent =
				new Intent
					(
						"com.mivatra.sdfawertasdafasd.audio.action.START", null,
						this, AudioService.class
					);
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}


		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so starts and stops pair up.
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
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes controls right away; if the bind has not completed, the connection callback
		// refreshes them again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the manager-built playlist unless the manager is already saving it.
		if (playlistExpandable
			&& !Audio282794_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Both binding flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared so the next updateSeekBar looks them up again and re-reads
		// the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * -1 means no swatch color, leaving the controls background alone. The theme argument goes to
	 * applyThemeColors, where -1 selects the toolbar-theme colors and any other value is used as
	 * the primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int theme)
	{
		if (primaryColor != -1)
		{
			controlsBackgroundColor = primaryColor;
			LinearLayout bgGroup = (LinearLayout) findViewById(R.id.music_controls);
			if (bgGroup != null)
			{
				bgGroup.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(theme);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Brings the cache entries of the playlist in line with the files and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Read on the background thread for its playlist and services.
		 */
		Audio282794 activity;

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Rows are redrawn only when the task finished uncancelled and changed at least one cache
		 * record.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean flag =
				((Boolean) result).booleanValue();
			if (!isCancelled() && flag)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Walks every track of the playlist, stopping early when cancelled. For each cached record
		 * it marks the file as not downloaded when storage is unavailable or the file is missing,
		 * starts queued downloads when auto download is on, resets stale playing or streaming
		 * marks to STOPPED, and marks the current track of an active playlist as STREAMING,
		 * PLAYING or PAUSED. Returns whether anything changed.
		 */
		@Override
		protected Object doInBackground(Object tracks[])
		{
			boolean itemUpdated = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean removeIfUnauthorized = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean currentPlaylistActive =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// The empty item keeps isSameTrack from matching any track while the service
					// plays another list.
					AudioItem currentTrack = AudioItem.empty();
					if (currentPlaylistActive)
					{
						currentTrack = activity.audioService.getCurrentItem();
					}

					int trackTotal = activity.playlist.size();
					for (int i = 0; i < trackTotal && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;
							boolean isCurrentTrack =
								item.isSameTrack(currentTrack);

							if (activity.cacheService.hasItem(trackUri))
							{
								CacheItem trackRecord = activity.cacheService.getItem(trackUri);

								// isStorageAvailable is stored as removeIfUnauthorized, so a
								// downloaded record is cleared when storage is not available or
								// its file no longer exists.
								if (trackRecord.downloaded
									&& (!removeIfUnauthorized
									|| !activity.cacheFileExists(trackUri))
									)
								{
									activity.cacheService.setDownloaded(trackUri, false);
									itemUpdated = true;
								}

								CacheItem.CacheState playerStatus = trackRecord.state;
								if (autoDownload && playerStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (playerStatus == CacheItem.CacheState.PLAYING
									|| playerStatus == CacheItem.CacheState.STREAMING)
								{
									// A playing or streaming mark left on any track other than the
									// one now playing in this list is reset to STOPPED.
									if (!currentPlaylistActive || !isCurrentTrack)
									{
										activity.cacheService.setStatus
											(
												trackUri,
												CacheItem.CacheState.STOPPED
											);
										itemUpdated = true;
									}
								}
							}

							if (currentPlaylistActive)
							{
								if (isCurrentTrack)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
											itemUpdated = true;
										}
										else
										{
											activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
											itemUpdated = true;
										}
									}

									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
										itemUpdated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only the downloaded marks are checked; playback
					// marks are left as they are.
					int trackTotal = activity.playlist.size();
					for (int i = 0; i < trackTotal && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;
							if (activity.cacheService.hasItem(trackUri))
							{
								CacheItem trackRecord = activity.cacheService.getItem(trackUri);

								if (trackRecord.downloaded
									&& (!removeIfUnauthorized
									|| !activity.cacheFileExists(trackUri))
									)
								{
									activity.cacheService.setDownloaded(trackUri, false);
									itemUpdated = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}

			return new Boolean(itemUpdated);
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive
			(
				Context context,
				Intent intent
			)
		{
		}
	}

	/**
	 * Updates the controls from player broadcasts, but only while the service plays this playlist;
	 * broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive
			(
				Context context,
				Intent intent
			)
		{
			String action = intent.getAction();
			if (Audio282794.this.isPlayingCurrentPlaylist())
			{
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName =
						intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					int playerTypeCode =
						intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					// valueOf throws when the state extra is missing or names no constant.
					AudioService.PlaybackState newState =
						AudioService.PlaybackState.valueOf(stateName);
					switch (newState)
					{
						// Preparing resets position and time, shows the pause button and stops the
						// blink so the time stays visible.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							// updateSeekBar picks up the new duration and restarts the one-second
							// progress updater.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already shows the no-track
							// text.
							if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Every state change redraws the rows so per-track playback marks follow the
					// player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int newProgress =
							intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);

						seekBar.setProgress(newProgress);

						String timeString = TimeFormatter.format(newProgress);
						setCurrentTime(timeString);
					}
				}
				else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String trackTitle =
						intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					// A non-empty title is blanked while the player is stopped and a real title is
					// shown; an empty or missing title becomes the no-track text.
					if (trackTitle != null && trackTitle.length() != 0)
					{
						if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))
							)
						{
							trackTitle = "";
						}
					}
					else
					{
						trackTitle = getString(R.string.no_track);
					}
					setTrackTitle(trackTitle);
				}
				else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action))
				{
					String errorMessage =
						intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded list replaces the local one
	 * while keeping the stored repeat and shuffle modes, is synced into the service, and refreshes
	 * the list and icons. A list that could not be loaded is rebuilt by expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive
			(
				Context context,
				Intent intent
			)
		{
			String action = intent.getAction();

			if ("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean resumeCaching = true;
				// Because && binds tighter than ||, handing over again is skipped when the service
				// is null or already holds a different, non-null list; it is computed before the
				// playlist field is replaced, so it compares against the old local list.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					resumeCaching = false;
				}

				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist newPlaylist =
					Audio282794_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Modes come from the preferences, overriding whatever the manager stored in
					// the new list.
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (resumeCaching)
					{
						// resumeCaching is true only with a non-null audioService.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}

			else if ("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}

			else if ("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as the load case, but the list is not saved again here, since
				// expandPlaylist asked the manager to save after expanding.
				boolean resumeCaching = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					resumeCaching = false;
				}

				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				Playlist newPlaylist =
					Audio282794_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (resumeCaching)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshSpinner();
			}

			else if ("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.mivatra.sdfawertasdafasd.Audio282794.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra
					(
						"com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS"
					);
				if (status != null)
				{
					PlaylistStatus playlistStatus =
						PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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
		@Override
		public void onReceive
			(
				Context context,
				Intent intent
			)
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

}
