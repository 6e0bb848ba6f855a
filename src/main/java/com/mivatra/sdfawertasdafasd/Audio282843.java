/*
 * Runs a music screen that lists a playlist, drives a separately running AudioService through
 * start-service intents, and mirrors that service's state in a seek bar, time labels, play/pause
 * buttons and shuffle/repeat indicators. Commands go out as intents, while updates come back as
 * broadcasts caught by receivers registered in onStart and unregistered in onStop, plus direct
 * calls on the bound service object. The playlist is either built directly from resource arrays or
 * loaded and expanded by Audio282843_PlaylistManager. The manager's result broadcasts replace the
 * shared playlist field and reconcile it with any list the service already holds. Shuffle and
 * repeat modes persist in shared preferences. The track context menu sets sounds behind
 * write-settings and storage permissions, shares, drives cache downloads and opens a track-info
 * dialog filled by background tasks.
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
 * Acts as its own click listener for the control bar, and as the item-click and context-menu
 * listener that refreshPlaylistList hands to PlaylistAdapter.
 */
public class Audio282843 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Holds the shuffle mode's name, as REPEAT_MODE_KEY holds the repeat mode's, both in the
	 * preferences file named by CLASS_NAME.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * In the shown code this is used only as the shared-preferences file name for the two mode
	 * keys.
	 */
	private static final String CLASS_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";

	/**
	 * The first two keys go into this activity's own preferences through savePlaylistState; the
	 * remaining keys label entries of the instance-state bundle.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/**
	 * Stays -1 until onCreate looks up the app name resource; the share actions use it for their
	 * fallback text.
	 */
	int appNameResId = -1;

	private int toolbarBackgroundColor;

	/**
	 * Last text put in the title line; saved under STATUS_TEXT_KEY, and compared against the
	 * no-track string by the service receiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Applies AudioService broadcasts to the controls, but only while the service holds this
	 * activity's playlist; broadcasts about another playlist are ignored, so their position and
	 * title never overwrite this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( isCurrentPlaylistPlaying() )
			{
				if ( "com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action) )
				{
					String stateValue = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant, so the sender must put the exact constant name.
					switch ( AudioService.PlaybackState.valueOf(stateValue) )
					{
						case Stopped:
						{
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A stop clears the title unless it already shows the no-track text,
							// so that placeholder survives a stop.
							if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
								setTrackTitle("");
							break;
						}
						case Preparing:
						{
							if ( audioService != null )
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if ( seekBar != null )
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						case Playing:
						{
							// updateSeekBar re-reads duration and position and posts
							// progressUpdater, which then ticks once a second until playback
							// stops.
							shouldUpdateSeekBar();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						default:
							break;
					}
					// Redraws every row so per-track state follows the change; recyclerView is
					// dereferenced directly, so this relies on onCreate having set it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else if ( "com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action) )
				{
					if ( seekBar != null )
					{
						// The position is in the same units as getDuration, which updateSeekBar
						// uses as the bar's maximum; TimeFormatter turns it into the time label.
						int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
						reportSeekBarState();
				}
				else if ( "com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
				{
					shouldShowNowPlayingText();
					String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					// Trace: missing or empty text becomes the no-track string. Non-empty text
					// while the service is Stopped and the title is not already the no-track
					// string becomes an empty string, matching the blank title the Stopped case
					// leaves. Otherwise the text is shown as sent.
					if ( nowPlayingText == null || nowPlayingText.length() == 0 )
						nowPlayingText = getString(R.string.no_track);
					else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) )
						nowPlayingText = "";
					setTrackTitle(nowPlayingText);
				}
				else if ( "com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action) )
				{
				}
				else if ( "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action) )
				{
					// Errors reuse the title line; a missing message leaves the current title in
					// place.
					String error = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if ( error != null )
						setTrackTitle(error);
				}
			}
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSession cacheOperation;
	private CacheSyncTask cacheTask;
	/**
	 * Its handler only calls isCacheEnabled(), which returns false and changes no state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}


	/**
	 * Each receiver field is non-null exactly while registered: onStart creates and registers it
	 * when null, onStop unregisters and nulls it, so repeated starts never register twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}


	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The list this screen shows; onServiceConnected may swap it for the service's own instance,
	 * so both then share one current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio282843_PlaylistManager; the new list is not carried in the intent but read back with
	 * getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Decided before playlist is replaced: the service takes the new list only if it
				// has none or still holds this activity's old list, so a list being played from
				// elsewhere is left alone.
				boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes stored in preferences override whatever the loaded file carried, so the
				// latest shuffle and repeat choices survive a reload.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio282843_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateModeIndicators();
					// Writes the reconciled list back to the shared playlist file, with the
					// preference modes just applied.
					savePlaylistToFile();
					// setPlaylist is repeated after syncServicePlaylist because sync returns
					// without handing over when the service's list neither matches nor isSameAs
					// the new one, while attachToService was judged against the old list and can
					// still be true.
					if ( attachToService )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					shouldUpdateSeekBar();
					updateSeekBar();
					reportSeekBarState();
					// Restarts the blinking time label when the service is paused on this list.
					if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
						startBlinking();
					isCacheEnabled();
				}
			}
			else if ( "com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No usable saved file, so expandPlaylist starts an EXPAND request from the
				// resource arrays and shows the refresh spinner.
				expandPlaylist();
			}
			else if ( "com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Same steps as the loaded case minus the explicit save: the EXPAND request was
				// sent with SAVE_AFTER_EXPANDING set.
				boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio282843_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateModeIndicators();
					if ( attachToService )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheEnabled();
				}

				// Ends the spinner expandPlaylist started, even when no playlist came back.
				hideRefreshAction();
			}
			else if ( "com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String playlistStatusValue = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if ( playlistStatusValue != null )
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING gets a reaction, which ends the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
					switch ( playlistStatus )
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Flipped by each blinker tick; the value is the visibility the next tick applies.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time text while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run()
		{
			if ( currentTimeText != null )
			{
				if ( blinkVisible )
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				// Flipping after applying makes consecutive ticks alternate visible and invisible;
				// stopBlinking forces the label visible again.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so runnables posted by the track-info
	 * callbacks run on the main looper.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton, pauseButton;
	/**
	 * Starting tints; applyThemeColors replaces both in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Maps a RingtoneManager type to its label for messages; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		switch ( soundType )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return soundTypeName;
	}
	/**
	 * Track whose info is being fetched: set before showDialog(3), read in onPrepareDialog,
	 * cleared when the fetch ends or is cancelled, and saved as a parcelable so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * With pendingTrackIndex, remembers a sound request (1 ringtone, 2 notification, 3 alarm)
	 * across a permission dialog or the system write-settings screen; -1 in either field means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Second permission step: with storage write already granted it sets the sound at once.
	 * Otherwise it asks for the permission, after an explanatory dialog when the platform says a
	 * rationale is due, and the answer comes back through onRequestPermissionsResult under
	 * requestCode.
	 */
	private void startSaveWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ( result != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the saved pendingRequestCode because the dialog answers
									// after this call has returned.
									ActivityCompat.requestPermissions(Audio282843.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},  pendingRequestCode);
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
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(Audio282843.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},  requestCode);
		}
		else
		{
			// Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code sets
			// nothing but still clears the pending state.
			switch ( requestCode )
			{
				case 1:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio282843_PlaylistManager to load the saved playlist file, passing maxAgeMillisecs
	 * along for the manager to judge staleness; the receiver's LOADED and NOT_LOADED branches take
	 * the outcome.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs)
	{
		Intent broadcastIntent = new Intent(
			"com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.LOAD",
			null,
			this,
			Audio282843_PlaylistManager.class
		);
		// savePlaylistToFile and expandPlaylist use the same file name, so all three requests work
		// on one file.
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282843" + "_playlist.json");
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(broadcastIntent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds share text: the title, then a parenthesised list of the non-empty artist, album and
	 * year joined by commas, then the uri when the item has a shareable one. Example: title Song,
	 * artist Ann, no album, year 1999 gives Song (Ann, 1999). Without a title only the uri is
	 * used, and the result is wrapped by the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlayingText = title;

				// With artist, album and year all empty, no parentheses are added.
				if ( hasArtist || hasAlbum || hasYear )
				{
					nowPlayingText += " (";
					if ( hasArtist )
					{
						nowPlayingText += artist;
						if ( hasAlbum )
							nowPlayingText += ", " + album;
						if ( hasYear )
							nowPlayingText += ", " + year;
					}
					else
					{
						if ( hasAlbum )
						{
							nowPlayingText += album;
							if ( hasYear )
								nowPlayingText += ", " + year;
						}
						else
						{
							if ( hasYear )
								nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}

				if ( item.hasShareableUri() )
				{
					if ( nowPlayingText.length() > 0 )
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else
			{
				// Without a title the uri stands alone, and hasShareableUri is not consulted on
				// this path.
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
					nowPlayingText = item.uri;
			}
		}

		// A null item still yields the format applied to an empty string.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it; null or empty messages are ignored.
	 */
	private Toast toast = null;

	/**
	 * Text for the track-info dialog (id 2): filled by fillTrackInfo and the tag callback, and
	 * carried through instance state so a recreated dialog shows the same values.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while the info dialog should be open; onPrepareDialog fills it only when set, and its
	 * OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when isPlaying is true and the
	 * service holds this playlist, so a different list playing elsewhere shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean thisPlaylistIsPlaying = isPlaying && isCurrentPlaylistPlaying();
		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
		{
			if ( thisPlaylistIsPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
		{
			if ( thisPlaylistIsPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False while the cache service is unbound or the uri is empty; otherwise checks for the file
	 * at the path the cache service assigns to that uri.
	 */
	private boolean isCachedFileExists(String uri)
	{
		boolean exists = false;
		if ( audioCacheService != null )
		{
			if ( uri != null && uri.length() > 0 )
			{
				File file = new File(audioCacheService.getFilePath(uri));
				exists = file.exists();
			}
		}
		return exists;
	}

	/**
	 * Uri of the last live stream whose metadata came back empty; onPrepareDialog does not fetch
	 * that stream again. Written from the fetch callback and kept across recreation in instance
	 * state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True for any non-null uri other than the remembered one; null is never new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * When true, the next list refresh or service connection starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private int lastRotation = -1;

	/**
	 * serviceBound follows the connection callbacks; serviceBindRequested stops onStart or
	 * playTrackAt from binding a second time while a bind is pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * On connect it refreshes the controls and then reconciles playlists, since the service can
	 * outlive this activity and may already hold a list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			reportSeekBarState();

			// Resumes the blinking time when the service was already paused before this screen
			// bound.
			if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
				startBlinking();

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this list without starting; setAutoPlay gets
				// isCacheEnabled(), which returns false.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheEnabled());
				}
				else
				{
					// When the service already holds this same list, the activity adopts the
					// service's instance so changes the service makes show here; an unrelated list
					// in the service is left playing untouched.
					if ( playlist.isSameAs(servicePlaylist) )
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}
				}
				isCacheEnabled();

				// A refresh requested before the service was bound starts the first track now.
				if ( refreshPending )
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect it queues a load of this activity's cache data file; on disconnect the cache
	 * session reference is dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.queueLoad("Audio282843" + "_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheOperation = null;
			isCacheEnabled();
		}
	};

	/**
	 * Polls the service once a second while it plays, copying the position into the bar and label;
	 * it reposts itself only while isPlaying() is true, so the loop ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int playerPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then reads 0:00, and
					// the bar receives -1, which ProgressBar clamps to its minimum.
					if ( playerPosition != -1 )
					{
						seekBar.setProgress(playerPosition);
						setCurrentTimeText(TimeFormatter.format(playerPosition));
					}
					else
					{
						seekBar.setProgress(playerPosition);
						setCurrentTimeText("0:00");
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					reportSeekBarState();
			}
		}
	};

	// Fixed flags; most callers ignore the result.
	private static boolean shouldUpdateSeekBar()
	{
		return true;
	}

	private static boolean reportSeekBarState()
	{
		return false;
	}

	private static boolean shouldShowNowPlayingText()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	/**
	 * Fills the info fields for one track. For a stream with metadata the title becomes the item
	 * title, two line separators, then the current song, so item Radio with song Tune shows Radio,
	 * a blank line, Tune. The stats text stacks status, listeners, peak, maximum and bitrate, one
	 * per line.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// empty() is compared by identity, so only that sentinel instance counts as "no metadata".
		if ( info != null && info != ShoutcastInfo.empty() )
		{
			String br = System.getProperty("line.separator");
			if ( info.getSongTitle().length() > 0 )
				trackInfoTitle = item.title + br + br + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A status of 0 reads as offline, any other value as online.
			trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
					getString(R.string.metadata_max_listeners, info.maxListeners) + br +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked; only the tag lookup's callback fills them in
		// afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description is taken from the item as is; item must be non-null on every path.
		trackInfoDescription = item.description;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone radio for ringtones, each failure showing a toast. When all pass it hands the item,
	 * the playlist folder and the type to SetRingtoneService.
	 */
	private void setTrackAsSound(int index, int soundType)
	{
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) )
		{
			if ( playlist != null )
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG
						).show();
					}
					else if ( !hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
					else
					{
						Intent intent = new Intent(
							this,
							SetRingtoneService.class
						);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG
			).show();
		}

	}

	/**
	 * True when the bound service holds this activity's list as judged by isSameAs, whether or not
	 * anything is playing; a paused or stopped service still counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The SAVE intent only names the file, so the list to write is handed to the manager through
	 * setCurrentPlaylist just before the service is started.
	 */
	private void savePlaylistToFile()
	{
		Intent broadcastIntent = new Intent(
			"com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.SAVE",
			null,
			this,
			Audio282843_PlaylistManager.class
		);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282843" + "_playlist.json");
		Audio282843_PlaylistManager.setCurrentPlaylist(playlist);
		startService(broadcastIntent);
	}

	/**
	 * statusText mirrors the title so it can be saved and restored; the view is looked up lazily
	 * because onStop and playTrackAt null the cached reference.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		if ( trackTitleText == null )
			trackTitleText = (TextView)findViewById(R.id.track_title);
		if ( trackTitleText != null )
			trackTitleText.setText(value);
	}

	private void setCurrentTimeText(String value)
	{
		if ( currentTimeText == null )
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if ( currentTimeText != null )
			currentTimeText.setText(value);
	}

	private void setTotalTimeText(String value)
	{
		if ( totalTimeText == null )
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if ( totalTimeText != null )
			totalTimeText.setText(value);
	}

	/**
	 * Before API 23 this permission needs no runtime grant, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if ( Build.VERSION.SDK_INT >= 23 )
			result = Settings.System.canWrite(this);
		return result;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only a reported phone type of NONE, as
		// on a Wi-Fi-only tablet, means no phone.
		if ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			hasTelephony = true;
		return hasTelephony;
	}

	/**
	 * First permission step for sounds: stores the request, explains it, and on OK opens the
	 * system write-settings screen for this package with request code 50; onActivityResult then
	 * carries on with startSaveWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
							startActivityForResult(intent, 50);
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
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by its which argument; back
	 * or a touch outside goes to cancelListener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * themeColor -1 means take the primary tint from the toolbar theme's primary text colour; any
	 * other value is used as the colour itself. The secondary tint is derived from the toolbar
	 * theme and the primary, and equals the primary when no toolbar theme is set.
	 */
	private void applyThemeColors(int themeColor)
	{
		if ( themeColor == -1 )
		{
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if ( toolbarThemeId != 0 )
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
		}
		else
			primaryColor = themeColor;
		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if ( toolbarThemeId != 0 )
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);

		// Transport buttons, title and time labels take the primary tint; the shuffle and repeat
		// indicators take the secondary tint, which the indicator updaters also use to mark a mode
		// as off.
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if ( playImageView != null )
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if ( pauseImageView != null )
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if ( trackTitleTextView != null )
			trackTitleTextView.setTextColor(primaryColor);
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if ( currentTimeTextView != null )
			currentTimeTextView.setTextColor(primaryColor);
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if ( prevImageView != null )
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if ( nextImageView != null )
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicatorImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicatorImageView != null )
			shuffleIndicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( repeatIndicatorImageView != null )
			repeatIndicatorImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if ( totalTimeTextView != null )
			totalTimeTextView.setTextColor(primaryColor);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, so refreshPlaylistList
	 * can scroll back, plus the list's playback state name and current index. Does nothing before
	 * onCreate has made layoutManager.
	 */
	private void savePlaylistState()
	{
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", listIndex);
					if ( playlist != null )
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as all three listeners, and later
	 * swaps in the current playlist; then restores the saved scroll row.
	 */
	private void refreshPlaylistList()
	{
		if ( recyclerView != null )
		{
			if ( recyclerView.getAdapter() == null )
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282843);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null )
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if ( layoutManager != null )
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different list, so audio already playing is not interrupted; the flag is cleared
			// either way.
			if ( refreshPending && playlist != null && audioService != null )
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist) )
					playTrackAt(0);
				refreshPending = false;
			}
		}
	}

	/**
	 * Starts row index: marks it current, gives the service this list with autoplay off and sends
	 * the play action with TRACK_INDEX. The adapter item only confirms the row exists; without it,
	 * or without a bound service, only the index changes.
	 */
	private void playTrackAt(int index)
	{
		if ( playlist != null )
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent broadcastIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
			startService(broadcastIntent);
			// Clearing the cached title view makes the next updateSeekBar reload the title from
			// the service.
			trackTitleText = null;
			// The play intent doubles as the bind intent when the service is not yet bound;
			// onServiceConnected then updates the controls.
			if ( !serviceBound )
			{
				serviceBindRequested = true;
				bindService(broadcastIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	/**
	 * Requests a fresh build from the track resource arrays: a placeholder list with this
	 * activity's key, modes and owner becomes the manager's current playlist, the resource ids
	 * ride in the intent, and SAVE_AFTER_EXPANDING asks for the result to be written to the shared
	 * file. The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent broadcastIntent = new Intent(
			"com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio282843_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio282843" + "/playlist_768762_703316_282843";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio282843_PlaylistManager.setCurrentPlaylist(expander.build());
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282843_track_files);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282843_track_titles);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282843_track_descriptions);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282843_track_types);
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282843" + "_playlist.json");
		broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(broadcastIntent);
		showRefreshAction();
	}

	// Hands the given playlist to the service, keeping the service's current track selected when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service or no list nothing happens; a service holding no list simply receives
		// the new one.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				// The comparison uses the playlist field, which both receivers have already set to
				// newPlaylist before calling. If the service's list neither matches it nor
				// isSameAs newPlaylist, the service keeps its own list and the method returns.
				if ( !servicePlaylist.matches(playlist) )
				{
					if ( !servicePlaylist.isSameAs(newPlaylist) )
						return;
					int index = servicePlaylist.getCurrentIndex();
					// Finds the service's current track in the new list: the service list's index
					// is trusted only when its item equals the service's current item; otherwise
					// the item is looked up by indexOf, then by uri, and -1 leaves the new list's
					// index unchanged.
					if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf(currentItem);
							if ( index == -1 )
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if ( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state so it reflects what the
				// service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void startBlinking()
	{
		if ( blinker != null )
			blinker.start();
	}

	/**
	 * Acts only once the time label has been looked up; forcing it visible means a stop mid-blink
	 * never leaves it hidden.
	 */
	private void stopBlinking()
	{
		if ( blinker != null && currentTimeText != null )
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null )
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Row tap from the adapter; negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if ( index >= 0 )
		{
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's long-press menu: every entry carries the row index as its item id and a group
	 * constant as its action, which onContextItemSelected reads back. An invalid index adds
	 * nothing; the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if ( playlist != null && playlist.isValidIndex(index) )
		{
			AudioItem item = playlist.getItem(index);

			if ( item != null )
			{
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_INFO_MENU_GROUP, index, AUDIO_INFO_MENU_ID, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if ( ringtoneMenuEnabled && hasTelephony() )
				menu.add(RINGTONE_MENU_GROUP, index, SET_RINGTONE_MENU_ID, R.string.audio_context_menu_ringtone);
			if ( notificationMenuEnabled )
				menu.add(NOTIFICATION_SOUND_MENU_GROUP, index, SET_NOTIFICATION_SOUND_MENU_ID, R.string.audio_context_menu_notification_sound);
			if ( alarmMenuEnabled )
				menu.add(ALERT_SOUND_MENU_GROUP, index, SET_ALARM_SOUND_MENU_ID, R.string.audio_context_menu_alarm_sound);
			
			if ( shareMenuEnabled )
				menu.add(SHARE_MENU_GROUP, index, SHARE_OPTIONS_MENU_ID, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the shuffle mode from the CLASS_NAME preferences, defaulting to SEQUENTIAL when unset;
	 * a stored name that is not a ShuffleMode constant makes valueOf throw. The fallback chain
	 * below applies only when no preferences object comes back.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if ( prefs != null )
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE tints the current icon with the primary colour; any other mode restores the shuffle
	 * icon in the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( imageView != null )
		{
			switch ( shuffleMode )
			{
				case SHUFFLE:
				{
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				case SEQUENTIAL:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's list, shuffling it on SHUFFLE, then to the service's
	 * list, persists it and optionally toasts statusMessage.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// The service's list is reshuffled only when hasSameOrder reports a different
				// order, so no second shuffle happens when the service holds the very list
				// shuffled above; with no local list it is always reshuffled.
				boolean sameOrder = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if ( !sameOrder )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if ( statusMessage != null && statusMessage.length() > 0 )
			showToast(statusMessage);
	}

	/**
	 * Same lookup order as loadShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if ( prefs != null )
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * ONE_TRACK and ALL_TRACKS show their own icons in the primary tint; OFF, and any other value,
	 * show the plain repeat icon in the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( imageView != null )
		{
			switch ( repeatMode )
			{
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));

					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode rather than through the
	 * service's list.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if ( audioService != null )
			audioService.setRepeatMode(repeatMode);
		if ( playlist != null )
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ( statusMessage != null && statusMessage.length() > 0 )
			showToast(statusMessage);
	}

	/**
	 * Handles the control bar. When a service is bound, play first hands it this activity's list,
	 * so pressing play here takes over from any other list.
	 */
	@Override
	public void onClick(View view)
	{
		if ( view != null )
		{
			int id = view.getId();
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent broadcastIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					// Resumes at the list's current index, or 0 without a list.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
					broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					startService(broadcastIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent broadcastIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(broadcastIntent);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent broadcastIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(broadcastIntent);
				}
			}
			else if ( id == R.id.prev )
			{
				// Previous and next go to the service only when it holds this list; otherwise only
				// the selection moves locally and the rows redraw, without starting playback.
				if ( isCurrentPlaylistPlaying() )
				{
					Intent broadcastIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(broadcastIntent);
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isCurrentPlaylistPlaying() )
				{
					Intent broadcastIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(broadcastIntent);
				}
				else if ( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Toggles based on the stored mode rather than the indicator's appearance.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if ( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
				switch ( repeatMode )
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Context-menu groups select the action while the item id carries the row index, so the group
	 * values must stay distinct from one another for the switch in onContextItemSelected.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALERT_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int AUDIO_INFO_MENU_GROUP = 6;
	private static final int LOAD_AUDIO_CACHE_MENU_GROUP = 11;
	private static final int DOWNLOAD_AUDIO_CACHE_MENU_GROUP = 12;
	private static final int CANCEL_AUDIO_CACHE_MENU_GROUP = 13;
	private static final int PLAY_TRACK_MENU_GROUP = 14;
	private static final int PLAY_FROM_CACHE_MENU_GROUP = 15;
	private static final int PAUSE_TRACK_MENU_GROUP = 16;
	private static final int STOP_TRACK_MENU_GROUP = 17;
	private static final int RESET_CACHED_FILE_POSITION_MENU_GROUP = 18;
	private static final int DELETE_CACHED_FILE_MENU_GROUP = 19;
	/**
	 * All item orders are equal, leaving placement to the order of the add calls.
	 */
	private static final int SET_RINGTONE_MENU_ID = 0;
	private static final int SET_NOTIFICATION_SOUND_MENU_ID = 0;
	private static final int SET_ALARM_SOUND_MENU_ID = 0;
	private static final int SHARE_OPTIONS_MENU_ID = 0;
	private static final int AUDIO_INFO_MENU_ID = 0;
	/**
	 * Feature switches checked both when the menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Dispatches a context-menu choice on its group, with getItemId() as the row index; an id of
	 * -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int index = item.getItemId();
		if ( index != -1 )
		{
			handled = true;
			switch ( item.getGroupId() )
			{
				case PLAY_TRACK_MENU_GROUP:
				{
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case PLAY_FROM_CACHE_MENU_GROUP:
				{
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case PAUSE_TRACK_MENU_GROUP:
				{
					// Pause and stop act only on the row that is the current track of the list the
					// service holds; other rows are ignored.
					if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent broadcastIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(broadcastIntent);
					}
					break;
				}

				case STOP_TRACK_MENU_GROUP:
				{
					if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent broadcastIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(broadcastIntent);
					}
					break;
				}

				// Rewinds a track's remembered position: the current track is also seeked to 0 in
				// the service, while other rows only get their cache progress zeroed, which needs
				// the cache service bound.
				case RESET_CACHED_FILE_POSITION_MENU_GROUP:
				{
					if ( audioService != null && playlist != null )
					{
						boolean changed = false;
						if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if ( audioCacheService != null )
								audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if ( changed )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				// Deletion goes through the bound cache service when there is one, otherwise as a
				// DELETE intent that starts the cache service.
				case DELETE_CACHED_FILE_MENU_GROUP:
				{
					if ( playlist != null )
					{
						AudioItem deleteItem = playlist.getItem(index);
						if ( deleteItem != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCachedFile(deleteItem.uri);
							}
							else
							{
								Intent broadcastIntent = new Intent(
									"com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", deleteItem.uri);
								startService(broadcastIntent);
							}
						}
					}
					break;
				}

				// Load and download both queue a cache download for downloadable, non-live items;
				// load passes true where download passes false, matching the AUTOPLAY extra of the
				// intent form.
				case LOAD_AUDIO_CACHE_MENU_GROUP:
				{
					if ( playlist != null )
					{
						AudioItem loadItem = playlist.getItem(index);
						if ( loadItem != null && loadItem.isDownloadable() && !loadItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.download(loadItem.uri, false, true);
							}
							else
							{
								Intent broadcastIntent = new Intent(
									"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", loadItem.uri);
								broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
								startService(broadcastIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case DOWNLOAD_AUDIO_CACHE_MENU_GROUP:
				{
					if ( playlist != null )
					{
						AudioItem downloadItem = playlist.getItem(index);
						if ( downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.download(downloadItem.uri, false, false);
							}
							else
							{
								Intent broadcastIntent = new Intent(
									"com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", downloadItem.uri);
								broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
								startService(broadcastIntent);
							}
						}
					}
					break;
				}

				// Cancelling needs a bound cache service; without one the choice is consumed with
				// no effect.
				case CANCEL_AUDIO_CACHE_MENU_GROUP:
				{
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem cancelItem = playlist.getItem(index);
						if ( cancelItem != null )
						{
							audioCacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				}

				// Opens the progress dialog (id 3); its onPrepareDialog picks the fetch method
				// from pendingTrackInfoItem.
				case AUDIO_INFO_MENU_GROUP:
				{
					if ( playlist != null )
					{
						AudioItem infoItem = playlist.getItem(index);
						if ( infoItem != null )
						{
							infoItem.type.isLiveStream();
							pendingTrackInfoItem = infoItem;
							showDialog(3);
						}
					}
					break;
				}

				// Setting a sound takes two permissions in turn: write-settings first, through the
				// system screen when missing, then storage write in startSaveWithPermission. Codes
				// 1, 2 and 3 must match the switches there and in onRequestPermissionsResult.
				case RINGTONE_MENU_GROUP:
				{
					if ( ringtoneMenuEnabled )
					{
						if ( canWriteSettings() )
							startSaveWithPermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;
				}

				case NOTIFICATION_SOUND_MENU_GROUP:
				{
					if ( notificationMenuEnabled )
					{
						if ( canWriteSettings() )
							startSaveWithPermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;
				}

				case ALERT_SOUND_MENU_GROUP:
				{
					if ( alarmMenuEnabled )
					{
						if ( canWriteSettings() )
							startSaveWithPermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;
				}

				case SHARE_MENU_GROUP:
				{
					if ( shareMenuEnabled )
					{
						Intent shareIntent = null;

						if ( playlist != null )
						{
							AudioItem shareItem = playlist.getItem(index);
							if ( shareItem != null )
							{
								String nowPlayingText = buildNowPlayingText(shareItem);
								if ( nowPlayingText.length() == 0 )
									nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameResId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if ( shareIntent != null )
							startActivity(shareIntent);
					}
					break;
				}

				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio282843_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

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

	/**
	 * Return from the write-settings screen (code 50): the grant is re-checked with
	 * canWriteSettings instead of reading resultCode; a grant resumes the saved request, a refusal
	 * clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
					startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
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
	 * Inflates the control bar, wires the buttons and list, restores dialog and refresh state,
	 * obtains a playlist in one of the ways below, and finally applies theme tints.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282843_activity_title);

		// The control bar lives in a ViewStub; setInflatedId(NO_ID) lets the inflated layout keep
		// its own id, and a null inflate result hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if ( musicControls != null )
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controlsView = musicControls.inflate();
			if ( controlsView == null )
				musicControls.setVisibility(View.GONE);
		}

		if ( playButton == null )
			playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if ( prevButton != null )
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if ( nextButton != null )
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if ( shuffleIndicatorButton != null )
			shuffleIndicatorButton.setOnClickListener(this);
		ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if ( repeatIndicatorButton != null )
			repeatIndicatorButton.setOnClickListener(this);

		// audio_main must contain the recycler view; this method and several handlers use
		// recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appNameResId == -1 )
			appNameResId = ColorUtils.getAppNameResId(this);

		// Notes that a track-info fetch was under way before recreation.
		boolean hadMetadata = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if ( pendingTrackInfoItem != null )
				hadMetadata = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if ( statusText != null )
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		refreshPending = false;
		// When the manager is not already loading, an expandable list is loaded from its saved
		// file and a fixed list is built synchronously from the resource arrays. While a load is
		// in flight, the activity waits for its broadcast and only restores the flags and spinner.
		if ( !Audio282843_PlaylistManager.isLoading(this) )
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio282843_track_types,
				R.array.Audio282843_track_files
			);
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Normally a saved file up to 24 hours old (86,400,000 ms) is accepted; when a
				// track-info dialog was showing or being fetched, 0 is passed instead.
				long maxAgeMillisecs = !showingTrackInfo && !hadMetadata ? 86400000 : 0;
				loadPlaylistWithMaxAge(maxAgeMillisecs);
			}
			else
			{
				// A fixed list is built on the spot and shown at once, with no manager request.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio282843" + "/playlist_768762_703316_282843";

				expander = expander.fromResources(this,
						R.array.Audio282843_track_files,
						R.array.Audio282843_track_titles,
						R.array.Audio282843_track_descriptions,
						R.array.Audio282843_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistList();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; a recreated activity keeps the values
			// restored above.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio282843_track_types,
					R.array.Audio282843_track_files
				);
			}
			// The spinner comes back only for an expansion in flight, not for a plain load.
			if ( Audio282843_PlaylistManager.isExpanding(this) )
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * Share shows as a toolbar icon when shareActionEnabled, and is removed otherwise. The refresh
	 * item is kept only for expandable lists, and remembered so showRefreshAction can expand it
	 * later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareActionEnabled )
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if ( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now.
			if ( startProgressWhenReady )
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * After super, stops the blinker, cancels any info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinker.stop();

		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Handled items return true without consulting super; the shuffle entries leave handled false,
	 * so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		if ( id == R.id.goto_current_track )
		{
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if ( id == R.id.shuffle_mode_off )
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if ( id == R.id.shuffle_mode_on )
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if ( id == R.id.repeat_mode_off )
		{
			if ( playlist != null )
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		}
		else if ( id == R.id.repeat_mode_single )
		{
			if ( playlist != null )
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		}
		else if ( id == R.id.repeat_mode_all )
		{
			if ( playlist != null )
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		}
		else if ( id == R.id.refresh )
		{
			// The scroll position is saved first so the rebuilt list reopens at the same row.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if ( id == R.id.share )
		{
			handled = true;

			String nowPlayingText = "";

			// Share text prefers the service's now-playing text, unless it is the no-track
			// placeholder, plus a shareable uri. Without a service track it comes from the list's
			// current item, and empty text falls back to the app name.
			if ( audioService != null && audioService.hasTrack() )
			{
				String title = audioService.getNowPlayingText();
				if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
					nowPlayingText = getString(R.string.listening_to, title);

				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.hasShareableUri() )
				{
					if ( nowPlayingText.length() > 0 )
						nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			}
			else if ( playlist != null )
			{
				int playlistIndex = playlist.getCurrentIndex();
				if ( playlistIndex != -1 )
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
			}
			if ( nowPlayingText.length() == 0 )
				nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameResId));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				Intent broadcastIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(broadcastIntent);
			}
			handled = true;
		}

		boolean superResult = false;
		if ( !handled )
			superResult = super.onOptionsItemSelected(item);

		return handled || superResult;
	}
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Creates the two managed dialogs: 2 is the track-info view, 3 the indeterminate progress
	 * shown while info is fetched. Their contents are set in onPrepareDialog, which runs on every
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch ( id )
		{
			case 2:
			{
				View view = View.inflate(this, R.layout.audio_track_info, null);
				// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's fields
				// and scroll view.
				trackInfoView = view;
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,  int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3:
			{
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// When a fetch is running, cancelling the progress aborts it and removes the
				// dialog, so the next showDialog(3) builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) {
								if ( trackInfoTask != null )
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						}
				);
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Refreshes a managed dialog each time it is shown; for dialog 3 this is also where the info
	 * fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);

        switch ( id )
		{
			case 2:
			{
				// Each section below (artist, album, year, stream stats, description) shows its
				// heading, rule and text only when its field is non-empty; an empty title shows a
				// placeholder instead.
				if ( showingTrackInfo && trackInfoView != null )
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if ( titleText != null )
					{
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View separator = trackInfoView.findViewById(R.id.artist_heading);
					View separatorLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( separator != null )
							separator.setVisibility(View.VISIBLE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.VISIBLE);
						if ( artistText != null )
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if ( separator != null )
							separator.setVisibility(View.GONE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.GONE);
						if ( artistText != null )
							artistText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.album_heading);
					separatorLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( separator != null )
							separator.setVisibility(View.VISIBLE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.VISIBLE);
						if ( albumText != null )
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if ( separator != null )
							separator.setVisibility(View.GONE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.GONE);
						if ( albumText != null )
							albumText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.year_heading);
					separatorLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( separator != null )
							separator.setVisibility(View.VISIBLE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.VISIBLE);
						if ( yearText != null )
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if ( separator != null )
							separator.setVisibility(View.GONE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.GONE);
						if ( yearText != null )
							yearText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.shoutcast_heading);
					separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( separator != null )
							separator.setVisibility(View.VISIBLE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.VISIBLE);
						if ( shoutcastText != null )
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if ( separator != null )
							separator.setVisibility(View.GONE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.GONE);
						if ( shoutcastText != null )
							shoutcastText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.description_heading);
					separatorLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( separator != null )
							separator.setVisibility(View.VISIBLE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.VISIBLE);
						if ( descriptionText != null )
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if ( scrollView != null )
							{
								// Posted so the restore runs after the dialog has laid out its
								// content.
								scrollView.post(new Runnable() {
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else
					{
						if ( separator != null )
							separator.setVisibility(View.GONE);
						if ( separatorLine != null )
							separatorLine.setVisibility(View.GONE);
						if ( descriptionText != null )
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				final AudioItem pendingTrackInfo = pendingTrackInfoItem;
				if ( pendingTrackInfo != null )
				{
					// Live streams use the metadata fetch; other tracks use the tag readers below.
					if ( pendingTrackInfo.type.isLiveStream() )
					{
						// A stream already known to have no metadata is not fetched again and
						// shows with empty().
						if ( isNewBadHtml(pendingTrackInfo.uri) )
						{
							pendingTrackInfoItem = pendingTrackInfo;
							MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
								public void onResult(ShoutcastInfo info)
								{
									// Streams without usable metadata are not queried again.
									if ( info == null || info == ShoutcastInfo.empty() )
										lastBadHtml = pendingTrackInfo.uri;
									showTrackInfo(pendingTrackInfo, info);
								}

								public void onError(String text, int code)
								{
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {pendingTrackInfo.uri});
						}
						else
						{
							// A stream remembered as bad opens the dialog at once with only title
							// and description.
							showTrackInfo(pendingTrackInfo, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = pendingTrackInfo;
						// Runs when tags are read: closes the progress dialog, fills the fields
						// without stream info, then replaces artist, album and year from the tags
						// when info is non-null.
						TrackInfoCallback listener = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo info)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								fillTrackInfo(pendingTrackInfo, null);
								if ( info != null )
								{
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
								}
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if ( pendingTrackInfo.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String relPath = pendingTrackInfo.uri;
								// Asset tracks are opened relative to the playlist folder; without
								// a list the default key path is used, and an empty folder means
								// the uri is the whole path. Example: folder music and uri a.mp3
								// open music/a.mp3.
								String folder = playlist != null ? playlist.folder : "Audio282843" + "/playlist_768762_703316_282843";
								String path = folder != null && !"".equals(folder) ? folder + "/" + relPath : relPath;
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// A missing asset clears the fetch state, then posts the dialog
								// removal and an error toast.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if ( handler != null )
								{
									handler.post(new Runnable() {
											public void run()
											{
												removeDialog(3);
												Toast.makeText(Audio282843.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
											}
										}
									);
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {pendingTrackInfo.uri});
						}
					}
				}
				else
				{
					// With no pending item the dialog ends with an error; posting means the
					// removal runs after this prepare call returns.
					if ( handler != null )
					{
						handler.post(new Runnable() {
								public void run()
								{
									removeDialog(3);
									Toast.makeText(Audio282843.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						);
					}
				}
				break;
			}
		}
	}

	/**
	 * Running info fetch, cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Ends a stream-info fetch: fetch state is cleared at once, while the dialog swap and field
	 * filling are posted so they run on the main thread whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if ( handler != null )
		{
			handler.post(new Runnable() {
					public void run()
					{
						removeDialog(3);
						fillTrackInfo(item, info);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Second half of startSaveWithPermission: codes 1 to 3 set the matching sound for
	 * pendingTrackIndex when the first result is granted; an empty result array sets nothing.
	 * Pending state is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch ( requestCode )
		{
			case 1:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On returning to the screen an expandable list is refreshed: rebuilt if the manager last
	 * reported EXPANDED, reloaded with the 24-hour limit if SAVED; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdHelper.refreshAds();
			PlaylistStatus playlistStatus = Audio282843_PlaylistManager.readStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				long maxAgeMillisecs = 86400000;
				loadPlaylistWithMaxAge(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves dialog state and flags for onCreate; the scroll offset is stored only while the info
	 * dialog shows a scroll view, so otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if ( pendingTrackInfoItem != null )
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);

		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the service once per start cycle with a START intent, registers the three receivers,
	 * then syncs the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if ( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;
			Intent broadcastIntent = new Intent(
				"com.mivatra.sdfawertasdafasd.audio.action.START",
				null,
				this,
				AudioService.class
			);
			broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
			bindService(broadcastIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ( audioServiceReceiver == null )
		{
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED"
			);
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				registerReceiver(audioServiceReceiver, broadcastFilter);
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET"
			);
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				registerReceiver(setRingtoneReceiver, broadcastFilter);
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282843.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				registerReceiver(playlistManagerReceiver, broadcastFilter);
		}

		updateSeekBar();
	}

	/**
	 * Background pass matching cache records to each track: clears downloaded flags whose files
	 * are gone, starts queued downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED from the
	 * service. owner must be assigned before execute, and a true result redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio282843 owner;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean changed;
			if ( owner.playlist != null && owner.audioCacheService != null )
			{
				// When isStorageAvailable is false, every entry marked downloaded gets unmarked,
				// since !(false && anything) is true.
				boolean verifyFiles = CacheSettings.isStorageAvailable();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if ( owner.audioService != null )
				{
					boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// Off the service's list, each row is compared with AudioItem.empty() as the
					// current item.
					AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = owner.playlist.size();
					changed = false;
					for ( int i = 0; i < numItems && !isCancelled(); i++ )
					{
						AudioItem item = owner.playlist.getItem(i);
						if ( item != null )
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if ( owner.audioCacheService.hasItem(uri) )
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// Example: storage available and file present gives !(true &&
								// true), false, so the flag stays; a missing file gives true and
								// the flag is cleared.
								if ( cacheItem.downloaded && !(verifyFiles && owner.isCachedFileExists(uri)) )
								{
									owner.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start only when auto-download is on, and never for
								// live streams or non-downloadable items.
								if ( downloadQueued && cacheState == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.type.isLiveStream() )
										owner.audioCacheService.download(item.uri, false, false);
								}
								else if ( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem) )
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track takes its state from the service; a
							// stopped service leaves the record as it is.
							if ( isServicePlaylist && isCurrentItem )
							{
								if ( owner.audioService.isPlaying() )
								{
									if ( owner.audioService.isStreaming() )
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if ( owner.audioService.isPaused() )
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int numItems = owner.playlist.size();
					changed = false;
					for ( int i = 0; i < numItems && !isCancelled(); i++ )
					{
						AudioItem item = owner.playlist.getItem(i);
						if ( item != null )
						{
							String uri = item.uri;
							if ( owner.audioCacheService.hasItem(uri) && owner.audioCacheService.getItem(uri).downloaded && !(verifyFiles && owner.isCachedFileExists(uri)) )
							{
								owner.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if ( owner.playlist != null )
				{
					AudioCacheService cacheService = owner.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; the list redraws only when the pass changed something and was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if ( !isCancelled() && changed && owner.recyclerView != null )
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleMenuItem != null )
		{
			SubMenu sub = shuffleMenuItem.getSubMenu();
			if ( sub != null )
			{
				int id = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = sub.findItem(id);
				if ( shuffleModeItem != null )
					shuffleModeItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if ( repeatMenuItem != null )
		{
			SubMenu sub = repeatMenuItem.getSubMenu();
			if ( sub != null )
			{
				int id = -1;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					default:
					{
						id = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem repeatModeItem = sub.findItem(id);
				if ( repeatModeItem != null )
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds,
	 * unregisters the receivers and drops cached views, so the seek bar and title are looked up
	 * again on the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistExpandable && !Audio282843_PlaylistManager.isSaving(this) )
			savePlaylistToFile();

		if ( cacheTask != null )
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Clearing serviceBindRequested lets the next onStart bind again.
		if ( serviceBound )
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * When swatchIndex is not -1 it is used directly as the control bar's background colour;
	 * themeIndex goes to applyThemeColors, where -1 again means take the tint from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchIndex, int themeIndex)
	{
		if ( swatchIndex != -1 )
		{
			toolbarBackgroundColor = swatchIndex;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if ( musicControlsLayout != null )
				musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
		}
		applyThemeColors(themeIndex);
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

	/**
	 * Yields audio_event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * startProgressWhenReady records a spinner request made before the refresh item existed;
	 * needRefreshAction decides whether that item is kept at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Expands the refresh item's action view when the menu exists, otherwise defers the request
	 * through startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and also cancels any deferred request.
	 */
	void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	// The track-info helpers call these around filling the fields; onPrepareDialog shows them.
	static void updateTrackInfoViews(Audio282843 activity)
	{
	}

	static void prepareTrackInfoDialog(Audio282843 activity)
	{
	}

	/**
	 * Resyncs the bar with the service, enabling it only while the service holds this list. The
	 * max and total label come from the duration and the progress from the position, with -1 shown
	 * as 0:00. While playing it posts progressUpdater to keep the bar moving; otherwise the bar is
	 * just disabled.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop nulls the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null )
		{
			if ( audioService != null && isCurrentPlaylistPlaying() )
			{
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() )
				{
					seekBar.setMax(audioService.getDuration());
					// The title is pulled from the service only when the cached title view was
					// cleared, as playTrackAt and onStop do.
					if ( trackTitleText == null )
					{
						String titleText = audioService.getNowPlayingText();
						setTrackTitle(titleText);
					}
					int position = audioService.getPosition();
					if ( position != -1 )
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
					if ( duration != -1 )
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if ( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Each call installs a new listener; only user drags seek, and only while the
				// service still holds this list, while the label follows the drag whenever a
				// service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						if ( fromUser )
						{
							if ( audioService != null )
							{
								if ( isCurrentPlaylistPlaying() )
									audioService.seekTo(position);
								setCurrentTimeText(TimeFormatter.format(position));
							}
						}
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
}
