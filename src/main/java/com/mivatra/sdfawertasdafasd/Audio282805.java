/*
 * Drives an audio player screen that shows one playlist in a list, controls a bound AudioService
 * and reflects that service's state in the seek bar, buttons and title. The playlist comes either
 * straight from array resources or from Audio282805_PlaylistManager, which loads, expands and
 * saves it in the background and reports back by broadcast to PlaylistManagerReceiver. Playback
 * commands are sent as service intents, while AudioServiceReceiver only updates the UI when the
 * service is playing this activity's playlist. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the UI playlist and the service's playlist. Context-menu
 * actions cover ringtone, notification and alarm sounds (after write-settings and storage
 * permission checks), sharing, cache downloads and a track-info dialog filled by background tasks.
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

import java.io.File;
import java.io.IOException;

public class Audio282805
	extends AndromoActivity
	implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{

	/**
	 * Static, so one NavigationChecker is shared by every instance of this activity;
	 * isParentReachable queries it.
	 */
	private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

	private static boolean firstRun = true;

	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate fills it once through
	 * ColorUtils, and the share actions use it for the fallback text.
	 */
	int appNameResId = -1;

	/**
	 * Replaced in every onStart by PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private boolean playlistExpandable;

	private Playlist playlist;

	/**
	 * Screen rotation read from the default display at the end of onCreate; -1 until then or when
	 * no display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareActionVisible = true;
	private MenuItem refreshMenuItem;

	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it, and the value is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * True when the playlist is expandable, so the options menu keeps its refresh item; otherwise
	 * that item is removed.
	 */
	private boolean refreshNeeded;

	/**
	 * serviceBindRequested keeps onStart from calling bindService a second time while a bind is
	 * still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;

	private AudioService audioService;

	private int toolbarColor;

	/**
	 * Links this activity to AudioService and reconciles which playlist the service holds when the
	 * connection comes up.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service itself, so the activity calls
			// AudioService methods directly instead of only sending intents.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Refreshes the seek bar, times and buttons at once, because broadcasts sent before
			// the connection existed were not seen.
			updateSeekBar();
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(titleBlinker != null)
					titleBlinker.start();
			}

			// The playlist can still be null if the manager has not finished loading it; in that
			// case the service's playlist is left alone.
			if(playlist != null)
			{
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A null or empty service playlist is treated as no playlist, and the UI
					// playlist is handed over in the else branch; a different non-empty playlist
					// is left playing.
					if((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if(playlist.isSameAs(servicePlaylist))
						{
							// Adopting the service's own instance means both sides share one
							// object, so the current index and playback state shown in the list
							// follow the service.
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if(adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A reload that was waiting for the service starts the first track now and
					// clears the flag so it runs only once.
					if(reloadPending)
					{
						playTrackAt(0);
						reloadPending = false;
					}
				}
			}

			// Icons are drawn from the stored preferences, not from the service, so they match
			// what the menus show.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService still points to the old object until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Connection to AudioCacheService; once bound, the cache records kept in the named data file
	 * are queued for loading.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.queueLoad("Audio282805_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Drops the cache session held by this activity along with the binding.
			cacheHolder = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * One Toast is kept and reused by showToast, so quick repeated toggles replace the text
	 * instead of queueing several messages.
	 */
	private Toast toast = null;

	/**
	 * These four flags gate both which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheHolder;

	/**
	 * Cancelled and dropped in onStop; CacheSyncTask needs its owner field set before it is
	 * executed.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingSaveType the
	 * track position, while a permission dialog or settings screen is open; -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSaveType = -1;

	/**
	 * When true, the next service connection or list refresh starts the first track and then
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean reloadPending;

	/**
	 * Builds the share text for one track: the title followed by whichever of artist, album and
	 * year are non-empty, in parentheses and comma separated, then the URI if it is shareable. For
	 * title "Song", artist "A", no album and year "1999" the text is "Song (A, 1999)". With no
	 * title the URI alone is used, and with a null item the empty string is passed to the
	 * listening_to format.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String audioTitle = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if((title != null) && (title.length() > 0))
			{
				audioTitle = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// The chain below keeps the fixed order artist, album, year and puts a comma only
				// between parts that exist.
				if(haveArtist || haveAlbum || haveYear)
				{
					audioTitle += " (";
					if(haveArtist)
					{
						audioTitle += artist;
						if(haveAlbum)
							audioTitle += (", " + album);
						if(haveYear)
							audioTitle += (", " + year);
					}
					else if(haveAlbum)
					{
						audioTitle += album;
						if(haveYear)
							audioTitle += (", " + year);
					}
					else if(haveYear)
						audioTitle += year;
					audioTitle += ")";
				}
				if(audioItem.hasShareableUri())
				{
					if(audioTitle.length() > 0)
						audioTitle += " ";
					audioTitle += audioItem.uri;
				}
			}
			else
			{
				// Without a title the URI stands in; an empty or null URI leaves the text empty.
				String fileName = audioItem.uri;
				if((fileName != null) && (fileName.length() > 0))
					audioTitle = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, audioTitle);
	}

	/**
	 * Evaluates to "audio_event" ("Audio" lower-cased plus the suffix).
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * Shows pause while playing and play otherwise, but only counts as playing when the service
	 * holds this activity's playlist; another playlist playing leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if(isPlaying && isPlayingCurrentPlaylist())
			isPlaying = true;
		else
			isPlaying = false;

		// The buttons are looked up lazily and cached, since onCreate may run before the music
		// controls stub is inflated.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView audioTitleView;

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private SeekBar seekBar;

	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Colours the player controls. An accentSwatch of -1 means no palette colour is available, so
	 * the accent is taken from the primary text colour of the toolbar theme; tintColor is then the
	 * toolbar theme's secondary text colour derived from that accent. Play, pause, previous, next,
	 * title and time labels get the accent; shuffle and repeat get the tint, which
	 * updateShuffleIcon and updateRepeatIcon swap for the accent when a mode is on.
	 */
	private void applyThemeColors(int accentSwatch)
	{
		// When the theme attribute is missing the accent keeps its previous value, initially the
		// field default.
		if(accentSwatch == -1)
		{
			int accentRid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(accentRid != 0)
			{
				Context accentThemeId = ThemeUtils.getThemedContext(this, accentRid);
				accentColor = ThemeUtils.getPrimaryTextColor(accentThemeId);
			}
		}
		else
			accentColor = accentSwatch;

		// The tint starts equal to the accent so it still has a value if the toolbar theme
		// attribute cannot be resolved.
		tintColor = accentColor;

		int backgroundRid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(backgroundRid != 0)
		{
			Context backgroundThemeId = ThemeUtils.getThemedContext(this, backgroundRid);
			tintColor = ThemeUtils.getSecondaryTextColor(backgroundThemeId, accentColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setTextColor(accentColor);

		TextView currentLabel = (TextView)findViewById(R.id.time_current);
		if(currentLabel != null)
			currentLabel.setTextColor(accentColor);

		ImageView previousButton = (ImageView)findViewById(R.id.prev);
		if(previousButton != null)
			previousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView loopButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(loopButton != null)
		{
			loopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationView = (TextView)findViewById(R.id.time_total);
		if(durationView != null)
			durationView.setTextColor(accentColor);
	}

	/**
	 * Starts SetRingtoneService for the track at pos with ringtoneType 1 (ringtone), 2
	 * (notification) or 4 (alarm). It needs mounted external storage and a valid index, refuses
	 * live streams, and refuses the ringtone type on devices without telephony; each refusal shows
	 * a Toast instead.
	 */
	private void setAsRingtoneOrSound(int pos, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			AudioItem trackToSet = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(pos))
					trackToSet = playlist.getItem(pos);

				if(trackToSet != null)
				{
					// getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers
					// must pass one of those values.
					if(trackToSet.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if((!isCellularPhone()) && (ringtoneType == 1))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The work is done in the service; its result comes back as RINGTONE_SET
						// or ERROR to SetRingtoneReceiver.
						Intent msgIntent = new Intent(this, SetRingtoneService.class);
						msgIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", trackToSet);
						msgIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msgIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(msgIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Moves the seek bar and current-time label to the service position and reposts itself every
	 * 1000 ms while the service is playing; once playback stops the chain ends until updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// -1 is the service's value for no known position; the label then shows 0:00.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName = "";
		switch(ringtoneType)
		{
			case 1:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case 2:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case 4:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Counts the device as a phone when the TelephonyManager is unavailable or reports any phone
	 * type other than NONE.
	 */
	private boolean isCellularPhone()
	{
		boolean cellularPhone = false;
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		cellularPhone = ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return cellularPhone;
	}

	/**
	 * Second step for saving a sound: records the pending action, then either runs it at once when
	 * WRITE_EXTERNAL_STORAGE is granted or asks for the permission. requestCode 1, 2 or 3 selects
	 * ringtone, notification or alarm; the second argument is the track position taken from the
	 * context-menu item id. The result of a request arrives in onRequestPermissionsResult under
	 * the same code.
	 */
	private void saveWithStoragePermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingSaveType = ringtoneType;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the system says a rationale should be shown, the explanation dialog runs first
			// and only its OK button triggers the permission request.
			if(shouldProvideRationale)
			{
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// showChoiceDialog passes this listener for both buttons, so the button id
						// decides between requesting and abandoning the pending save.
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio282805.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSaveType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingSaveType = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			}
			else
			{
				// No rationale needed, so the permission dialog is requested directly with the
				// same code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to ringtone types 1, 2 and 4; for example code 3 with position
			// 5 sets track 5 as the alarm sound.
			switch(pendingRequestCode)
			{
				case 1:
					setAsRingtoneOrSound(pendingSaveType, 1);
					break;
				case 2:
					setAsRingtoneOrSound(pendingSaveType, 2);
					break;
				case 3:
					setAsRingtoneOrSound(pendingSaveType, 4);
					break;
				default:
					break;
			}

			// The pending values are cleared after use so a later result cannot replay this save.
			pendingRequestCode = -1;
			pendingSaveType = -1;
		}
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Asks the user, through showChoiceDialog, to allow writing system settings; OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes the save
	 * when the grant is present.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingSaveType = ringtoneType;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						// Request code 50 is the one onActivityResult checks to continue the
						// pending save.
						startActivityForResult(permissionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingSaveType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingSaveType = -1;
			}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * Null or empty text is ignored; otherwise the shared Toast is created on first use and shown
	 * with the new text.
	 */
	private void showToast(String text)
	{
		if((text != null) && (text.length() > 0))
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Makes pos the current index, then, if the adapter has an item there and the service is
	 * connected, gives the service this playlist and sends it a play intent with TRACK_INDEX.
	 * Nothing is sent when the service is not yet connected.
	 */
	private void playTrackAt(int pos)
	{
		// The index is set even when the service is missing, so the list still marks the chosen
		// row.
		if(playlist != null)
			playlist.setCurrentIndex(pos);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		// The item is read from the adapter, so a position outside its data gives null and stops
		// the play request.
		if(adapter != null)
			audioItem = (AudioItem)adapter.getItem(pos);

		if(audioItem != null)
		{
			if(audioService != null)
			{
				// The service is given this activity's playlist before the play intent so the
				// index in the intent refers to the same list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", pos);
				startService(i);
				// Clearing the cached title view makes the next updateSeekBar fetch the
				// now-playing text again.
				audioTitleView = null;

				// Binding here covers a service reference that is still set while the connection
				// is down; when bound, the seek bar is refreshed at once.
				if(!serviceBound)
				{
					serviceBindRequested = true;
					bindService(i, playbackConnection, BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * Applies a shuffle mode to the UI playlist and to the service's playlist, redraws the icon,
	 * stores the mode under PLAYLIST_MODE and shows toastText when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		// The service's playlist may be a different object from the UI playlist, so it gets the
		// mode as well.
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the two playlists already share an order, as when they are one object just
				// shuffled above, shuffling again is skipped so they stay in step.
				boolean sameAsUI = false;
				if(playlist != null)
					sameAsUI = servicePlaylist.hasSameOrder(playlist);
				if(!sameAsUI)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so getShuffleMode reads the new value at once.
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL when no value is saved. Enum.valueOf
	 * throws on an unknown stored name rather than returning null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		// Because valueOf never returns null, this fallback to the playlist, then the service,
		// then SEQUENTIAL runs only when getSharedPreferences returned null.
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the muted tint; SHUFFLE keeps the current drawable
	 * and switches it to the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleOn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleOn != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleOn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleOn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleOn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleOn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the UI playlist, redraws the icon, saves it under
	 * REPEAT_MODE and shows toastText when not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Same lookup pattern as getShuffleMode with OFF as the default; the fallback chain runs only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * OFF shows the repeat icon in the tint, ONE_TRACK the repeat-one icon in the accent, and
	 * ALL_TRACKS the repeat icon in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIcon != null)
		{
			switch(repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int mainBackground = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(mainBackground);
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the first fully visible list row, plus the playlist's playback state and current
	 * index, in this activity's private preferences; refreshList reads listIndex back to restore
	 * scrolling.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			int lastFirstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(lastFirstVisiblePosition == -1)
				lastFirstVisiblePosition = 0;
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if(state != null)
			{
				SharedPreferences.Editor editor = state.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", lastFirstVisiblePosition);
					if(playlist != null)
					{
						AudioService.PlaybackState playerState = playlist.playbackState;
						editor.putString("playerState", playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected, a playlist exists and the service holds the same
	 * playlist by isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = (audioService != null) && (playlist != null);
		if(isPlaying)
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * True when the cache service is bound, the URI is non-empty and the file path it maps that
	 * URI to exists on disk.
	 */
	private boolean cacheFileExists(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Track-info dialog contents; set by the info tasks or showTrackInfo, read by onPrepareDialog
	 * and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem pendingTrackInfoItem;

	int trackInfoScrollY;

	/**
	 * Expands the refresh menu item's action view; if the menu is not built yet the request is
	 * remembered in refreshSpinning for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Collapses the refresh action view if present and clears any deferred start.
	 */
	void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	// The track-info helpers' view and control steps: onPrepareDialog fills the dialog from the
	// trackInfo fields.
	void createTrackInfoPanelContent()
	{
	}

	void setControlsVisibility()
	{
	}

	/**
	 * True while the track-info dialog (id 2) is open; it controls whether onPrepareDialog fills
	 * it and whether its scroll position is saved.
	 */
	boolean showingTrackInfo;

	/**
	 * Asks the playlist manager to rebuild the playlist from the track array resources and save it
	 * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282805_PlaylistManager.class);
		// The expander carries the current shuffle and repeat modes and this class name, and is
		// published through the manager's static setter for the service to work on.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio282805/playlist_768762_703316_282805";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio282805_PlaylistManager.setCurrentPlaylist(expander.build());
		// Only resource ids are passed; the manager reads the arrays itself.
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282805_track_files);
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282805_track_titles);
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282805_track_descriptions);
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282805_track_types);
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282805_playlist.json");
		// Makes the manager write the expanded playlist to the JSON file, so later LOAD requests
		// can find it.
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshAnimation();
	}

	/**
	 * Publishes the current playlist through the manager's static setter, then starts the SAVE
	 * action that writes it to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent msgIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.SAVE", null, this, Audio282805_PlaylistManager.class);
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282805_playlist.json");
		Audio282805_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Requests the saved JSON playlist, accepting it only if it is at most maxAgeMillis old by the
	 * manager's rules; a successful load arrives as PLAYLIST_LOADED and a rejected one as
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent msgIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.action.LOAD", null, this, Audio282805_PlaylistManager.class);
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282805_playlist.json");
		msgIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msgIntent);
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, scrolls back to
	 * the saved row and, if a reload is pending and the service is connected, starts the first
	 * track when the service is stopped, or paused on another playlist.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is created only once; later calls swap its playlist so the RecyclerView
			// keeps its state.
			if(adapter == null)
			{
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282805);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				if(playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}

			// Restores the row saved by savePlaybackState, defaulting to the top.
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if(state != null)
			{
				int lastFirstVisiblePosition = 0;
				lastFirstVisiblePosition = state.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(lastFirstVisiblePosition);
			}

			// The flag is cleared only when both playlist and service exist, so a later call can
			// still act on it.
			if(reloadPending)
			{
				if((playlist != null) && (audioService != null))
				{
					boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped())
						playTrackAt(0);
					else if((audioService.isPaused()) && (!playingSamePlaylist))
						playTrackAt(0);
					reloadPending = false;
				}
			}
		}
	}

	/**
	 * Keeps the text in statusText as well, so it is saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(audioTitleView == null)
			audioTitleView = (TextView)findViewById(R.id.track_title);
		if(audioTitleView != null)
			audioTitleView.setText(title);
	}

	/**
	 * Re-reads the seek bar from the layout and syncs it with the service. Only when the service
	 * is playing this playlist is the bar enabled, its range, position and times set, the progress
	 * updater started and the play/pause buttons updated; otherwise it is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// A service busy with another playlist must not drive this bar, so it is disabled.
			if((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					// Progress units are whatever the service reports for getDuration and
					// getPosition. The same values feed TimeFormatter.
					seekBar.setMax(audioService.getDuration());
					// The now-playing text is fetched only when the title view cache is empty,
					// which playTrackAt and onStop force.
					if(audioTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// A new listener replaces the old one on each call; only user drags seek, and only
				// while this playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && (audioService != null))
						{
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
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
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a connected service or a new playlist.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.prepare();
				// If the service's list does not match the old UI playlist, the service's current
				// track is searched for in the new list so that index is kept.
				if(!serviceList.matches(playlist))
				{
					// A service playing an unrelated playlist is left untouched and the method
					// returns before setPlaylist.
					if(!serviceList.isSameAs(newPlaylist))
						return;
					int serviceTrackIndex = serviceList.getCurrentIndex();
					// The stored index is trusted only if the item there is the one the service is
					// playing; otherwise the item is searched for by identity and then by URI.
					if((serviceTrackIndex == -1) || (!AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null)
						{
							serviceTrackIndex = newPlaylist.indexOf(serviceItem);
							if(serviceTrackIndex == -1)
								serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							serviceTrackIndex = -1;
					}
					// An index not found (-1) leaves the new playlist's own current index.
					if(newPlaylist.isValidIndex(serviceTrackIndex))
						newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
				// The new playlist takes the service's playing, paused or stopped state so the
				// list shows it correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that brings cache records in line with the playlist and playback: it clears
	 * downloaded flags whose file is gone or whose storage is unavailable, starts queued downloads
	 * when auto-download is on, resets stale PLAYING or STREAMING states, and marks the playing
	 * track. It returns whether anything changed, and onPostExecute then refreshes the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the task reads the activity's playlist and services through
		 * it.
		 */
		Audio282805 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Stays true only when the playlist or cache service is missing, and that branch sets
			// it to false as well.
			boolean anyChanges = true;

			if((owner.playlist != null) && (owner.audioCacheService != null))
			{
				anyChanges = false;
				// When storage is unavailable, uncacheOldFiles is false, so the test below clears
				// every downloaded flag regardless of the file.
				boolean uncacheOldFiles = CacheSettings.isStorageAvailable();
				boolean cacheNewFiles = CacheSettings.isAutoDownloadEnabled();
				if(owner.audioService != null)
				{
					// Without this playlist being active, currentlyPlaying is AudioItem.empty(),
					// so no item counts as the current one.
					final boolean playlistIsActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentlyPlaying = playlistIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = owner.playlist.size();
					for(int i = 0; (i < numItems) && (!isCancelled()); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String itemUri = item.uri;
							final boolean isCurrentAudioItem = item.isSameTrack(currentlyPlaying);
							if(owner.audioCacheService.hasItem(itemUri))
							{
								CacheItem existingItem = owner.audioCacheService.getItem(itemUri);
								// For example, a record marked downloaded whose file was deleted
								// has cacheFileExists false, so its downloaded flag is cleared.
								if(existingItem.downloaded && !(uncacheOldFiles && owner.cacheFileExists(itemUri)))
								{
									owner.audioCacheService.setDownloaded(itemUri, false);
									anyChanges = true;
								}
								CacheItem.CacheState cacheState = existingItem.state;
								// Queued items are downloaded only with auto-download on, only if
								// downloadable, and never for live streams.
								if((cacheNewFiles) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if(item.isDownloadable())
									{
										if(!item.type.isLiveStream())
										{
											owner.audioCacheService.download(item.uri, false, false);
										}
									}
								}
								else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING record is reset to STOPPED unless it
									// belongs to the track now playing from this playlist.
									if((!playlistIsActive) || (!isCurrentAudioItem))
									{
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}
							// The current track then gets STREAMING or PLAYING while playing, or
							// PAUSED when paused, even if it had no cache record before.
							if(playlistIsActive)
							{
								if(isCurrentAudioItem)
								{
									if(owner.audioService.isPlaying())
									{
										if(owner.audioService.isStreaming())
										{
											owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
											anyChanges = true;
										}
										else
										{
											owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
											anyChanges = true;
										}
									}
									else if(owner.audioService.isPaused())
									{
										owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
										anyChanges = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// With no service connected only the downloaded flags are checked, with the
					// same rule as above.
					int numItems = owner.playlist.size();
					for(int i = 0; (i < numItems) && (!isCancelled()); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String itemUri = item.uri;
							if(owner.audioCacheService.hasItem(itemUri)
								&& owner.audioCacheService.getItem(itemUri).downloaded
								&& !(uncacheOldFiles && owner.cacheFileExists(itemUri)))
							{
								owner.audioCacheService.setDownloaded(itemUri, false);
								anyChanges = true;
							}
						}
					}
				}
			}
			else
			{
				if(owner.playlist != null)
				{
					AudioCacheService cacheService = owner.audioCacheService;
				}
				anyChanges = false;
			}
			// Boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(anyChanges);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean anyChanges = (Boolean)result;
			// A cancelled task does not touch the list, even if it already finished its work.
			if((!isCancelled()) && (anyChanges))
			{
				if(owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Layout hook called by AndromoActivity; this screen uses audio_main.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio282805_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Parent activity class names come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Builds the screen: inflates the music controls into their ViewStub, wires the buttons and
	 * list, restores saved dialog and refresh state, then gets a playlist. If the manager is idle,
	 * an expandable playlist is loaded from its saved file, while a fixed one is built from the
	 * array resources and shown at once. If the manager is already busy, only the refresh spinner
	 * is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282805_activity_title);

		// The controls are a ViewStub; if inflation returns null the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout under its own id, so the R.id.music_controls lookups
			// in onToolbarSwatchReady still find it.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsInf = musicControls.inflate();
			if(musicControlsInf == null)
				musicControls.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if(previousButton != null)
			previousButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton loopButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(loopButton != null)
			loopButton.setOnClickListener(this);

		// The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager;
		// savePlaybackState and refreshList depend on this manager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameResId == -1)
			appNameResId = ColorUtils.getAppNameResId(this);
		boolean gettingTrackInfo = false;
		// These keys mirror onSaveInstanceState; a pending track-info item means a lookup was
		// running when the activity was destroyed.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		reloadPending = false;
		// Starting a second load while the manager is still working is avoided; the pending
		// broadcast will deliver the playlist.
		if(!Audio282805_PlaylistManager.isLoading(this))
		{
			// Expandable means the track arrays need the manager to expand them, so the refresh
			// action is offered.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282805_track_types, R.array.Audio282805_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours, the usual maximum age of the saved playlist file.
				long maxAgeMillis = 86400000L;
				// A max age of 0 is used while a track-info dialog is shown or pending.
				if((showingTrackInfo) || (gettingTrackInfo))
					maxAgeMillis = 0;
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// A playlist that needs no expansion is built directly from the arrays and shown
				// without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio282805/playlist_768762_703316_282805";
				expander = expander.fromResources(this, R.array.Audio282805_track_files, R.array.Audio282805_track_titles, R.array.Audio282805_track_descriptions, R.array.Audio282805_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// After recreation these flags came from the saved state; on a fresh start they are
			// worked out again.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio282805_track_types, R.array.Audio282805_track_files);
				refreshNeeded = playlistExpandable;
			}
			boolean expandingPlaylist = Audio282805_PlaylistManager.isExpanding(this);
			if(expandingPlaylist)
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		// Records the rotation now in effect into lastRotation.
		Display display = ( (WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();
		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a palette
		// colour.
		applyThemeColors(-1);
	}

	/**
	 * Saves list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Stops the time-label blinking and cancels any running track-info task so it cannot show a
	 * dialog for a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		titleBlinker.stop();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Pins the share action when enabled, and keeps the refresh item only for expandable
	 * playlists, starting its animation if a start was deferred earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionVisible)
		{
			MenuItem menuitem = menu.findItem(R.id.share);
			if(menuitem != null)
			{
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if(refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts the animation a refresh asked for before the menu existed.
			if(refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if(submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem menuItem = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if(submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = 0;
				switch(repeatMode)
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
					default:
						menuItemId = R.id.repeat_mode_off;
				}
				MenuItem menuItem = submenu.findItem(menuItemId);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id carries the track position (onCreateTrackContextMenu adds items with pos as the
	 * id) and the group id selects the action. Ids of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int index = item.getItemId();
		if(index != -1)
		{
			handled = true;
			int groupId = item.getGroupId();
			// Groups 1 to 3 set ringtone, notification and alarm sounds, 4 shares, 6 shows track
			// info, 11 to 13 download or cancel, 14 and 15 play, 16 and 17 pause or stop the
			// current track, 18 resets progress and 19 deletes the cached file.
			switch(groupId)
			{
				case 1:
					if(ringtoneMenuEnabled)
					{
						if(canWriteSettings())
							saveWithStoragePermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;
				case 2:
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
							saveWithStoragePermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;
				case 3:
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
							saveWithStoragePermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;
				case 4:
					if(shareMenuEnabled)
					{
						// Sharing a row uses that track's text instead of the now-playing text,
						// falling back to the app name.
						String shareString = "";
						Intent shareIntent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								shareString = getListeningText(audioItem);
								if(shareString.length() == 0)
									shareString = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameResId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if(shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				// Stores the item and shows progress dialog 3; its onPrepareDialog starts the
				// lookup that fills dialog 2.
				case 6:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// 11 downloads and asks for autoplay, 12 downloads without it; both skip live
				// streams and non-downloadable items. Without a bound cache service the request is
				// sent as a DOWNLOAD intent.
				case 11:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
							{
								if(audioCacheService != null)
									audioCacheService.download(audioItem.uri, false, true);
								else
								{
									Intent msgIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									msgIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
									msgIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
									startService(msgIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
							{
								if(audioCacheService != null)
									audioCacheService.download(audioItem.uri, false, false);
								else
								{
									Intent msgIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									msgIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
									msgIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
									startService(msgIntent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if(playlist != null)
					{
						if(audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
								audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// 14 and 15 do the same thing: play the chosen track.
				case 14:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause is sent only when the chosen row is the current track of the playlist the
				// service is playing.
				case 16:
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean trackRemoved = false;
							if(playlist.isSameAs(audioService.getPlaylist()))
							{
								if(playlist.isCurrentIndex(index))
								{
									trackRemoved = true;
								}
							}
							if(trackRemoved)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(i);
							}
						}
					}
					break;
				// Same check as group 16, but sends the stop action.
				case 17:
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean trackRemoved = false;
							if(playlist.isSameAs(audioService.getPlaylist()))
							{
								if(playlist.isCurrentIndex(index))
								{
									trackRemoved = true;
								}
							}
							if(trackRemoved)
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(i);
							}
						}
					}
					break;
				// Resets a track's progress. For the playing track the service seeks to 0 and the
				// cache progress is zeroed; for any other track only the cache progress is reset,
				// which needs the bound cache service.
				case 18:
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean changed = false;
							if((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if(audioCacheService != null)
								{
									String itemUri = playlist.getUri(index);
									audioCacheService.setProgress(itemUri, 0);
								}
								changed = true;
							}
							else if(audioCacheService != null)
							{
								String itemUri = playlist.getUri(index);
								audioCacheService.setProgress(itemUri, 0);
								changed = true;
							}
							if(changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or by a DELETE intent when it
				// is not bound.
				case 19:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioCacheService != null)
								audioCacheService.deleteCachedFile(audioItem.uri);
							else
							{
								Intent msgIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								startService(msgIntent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the playback service once, registers the three receivers and syncs the seek bar;
	 * onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		// The pair of flags keeps a bind from being repeated while the first one is still
		// connecting.
		if(!serviceBound)
		{
			if(!serviceBindRequested)
			{
				serviceBindRequested = true;
				Intent i = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
				i.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
				bindService(i, playbackConnection, BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only when its field is null, so repeated onStart calls do
		// not register twice.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter1 = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
			filter1.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter1.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			filter1.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			filter1.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter1);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter5 = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			filter5.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			filter5.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter5);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter6 = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter6.addAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter6.addAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter6.addAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter6.addAction("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.ERROR");
			filter6.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter6);
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, unregisters the receivers and drops cached views so the next onStart looks them up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable)
		{
			if(!Audio282805_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so the next start reads fresh ones, possibly from a re-inflated
		// layout.
		audioTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Dialog 2 is the track-info panel built from audio_track_info; dialog 3 is an indeterminate
	 * progress dialog shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			// Both OK and cancel clear showingTrackInfo so the dialog is not reopened from saved
			// state.
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener);
				dialog = trackInfoBuilder.create();
				break;
			// Cancelling the progress dialog cancels the running lookup and removes the dialog so
			// it is rebuilt fresh next time.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener getInfoCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(getInfoCancelListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The running lookup (metadata, asset or remote info task); null when none is running.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Last text shown in the track title, saved and restored with the instance state.
	 */
	private String statusText;

	/**
	 * Created on the thread that builds the activity; posts here run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the matching lookup for
	 * pendingTrackInfoItem or, with no item, removes itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				// Without showingTrackInfo the dialog keeps whatever it showed before.
				if(showingTrackInfo)
				{
					if(trackInfoView != null)
					{
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(titleTextView != null)
						{
							if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
								titleTextView.setText(trackInfoTitle);
							else
								titleTextView.setText(getString(R.string.track_has_no_title));
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each optional section (artist, album, year, stream stats, description)
						// shows its heading, line and text only when the value is non-empty, and
						// hides all three otherwise.
						if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if(artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if(artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if(artistTextView != null)
							{
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if(artistLine != null)
								artistLine.setVisibility(View.GONE);
							if(artistTextView != null)
								artistTextView.setVisibility(View.GONE);
						}


						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if(albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if(albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if(albumTextView != null)
							{
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if(albumLine != null)
								albumLine.setVisibility(View.GONE);
							if(albumTextView != null)
								albumTextView.setVisibility(View.GONE);
						}


						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if(yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if(yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if(yearTextView != null)
							{
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if(yearLine != null)
								yearLine.setVisibility(View.GONE);
							if(yearTextView != null)
								yearTextView.setVisibility(View.GONE);
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if(shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if(shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if(shoutcastTextView != null)
							{
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if(shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if(shoutcastTextView != null)
								shoutcastTextView.setVisibility(View.GONE);
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if(descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if(descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if(descriptionTextView != null)
							{
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// The scroll is restored by a post because the description text
								// has not been laid out yet at this point.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null)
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
						else
						{
							if(descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if(descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if(descriptionTextView != null)
								descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// A live stream is queried for stream metadata, an asset file is read locally, and any
			// other URI is read remotely; each path ends by showing dialog 2.
			case 3:
			{
				if(pendingTrackInfoItem != null)
				{
					final AudioItem item = pendingTrackInfoItem;
					// Live streams skip the metadata request when their URI equals lastBadHtml,
					// the last one that failed with code -1 or -3, and show the item without
					// stream stats.
					if(item.type.isLiveStream())
					{
						if(isNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							MetadataFetchTask.LoadCallback resultListener = new MetadataFetchTask.LoadCallback()
							{
								@Override
								public void onResult(ShoutcastInfo result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String text, int code)
								{
									// The task still ends with onResult, which shows the item
									// without metadata.
									if (code == -3 || code == -1)
									{
										// Remembering the URI makes isNewHtml false for it, so the
										// next info request skips the fetch.
										lastBadHtml = text;
									}
								}
							};
							// The task is kept in trackInfoTask so cancelling dialog 3 or
							// destroying the activity can cancel it.
							MetadataFetchTask refreshTask = new MetadataFetchTask(resultListener);
							trackInfoTask = refreshTask;
							refreshTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						// Fills dialog 2 from the tag result; a null result gives empty artist,
						// album and year. Removing dialog 3 first replaces the progress spinner
						// with the info panel.
						TrackInfoCallback resultListener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
								trackInfoArtist = result != null ? result.artist : "";
								trackInfoAlbum = result != null ? result.album : "";
								trackInfoYear = result != null ? result.year : "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						// Asset tracks are opened from the app's assets through a file descriptor
						// handed to the task.
						if(item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(resultListener);
							trackInfoTask = task;
							try
							{
								String assetFileName = item.uri;
								// The asset path is the playlist folder plus the file name, for
								// example folder "F" and uri "a.mp3" give "F/a.mp3"; with no
								// playlist the fixed folder name is used.
								String playlistFolderName = playlist != null ? playlist.folder : "Audio282805/playlist_768762_703316_282805";
								if((playlistFolderName != null) && (!"".equals(playlistFolderName)))
									assetFileName = playlistFolderName + "/" + assetFileName;
								AssetFileDescriptor fd = getAssets().openFd(assetFileName);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// Removal is posted rather than called directly, so it happens
								// after onPrepareDialog returns.
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask infoTask = new RemoteInfoTask(resultListener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// With nothing to look up, the progress dialog is removed on the next turn of
					// the main loop.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Toggled on each blink tick; the label is shown when it is true and hidden when false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Blinks the current-time label while playback is paused; started by the Paused state and
	 * stopped by Preparing, Playing and Stopped.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * False for a null URI or for the URI that last failed; true otherwise.
	 */
	private boolean isNewHtml(String shoutcastUri)
	{
		return (shoutcastUri != null) && (!shoutcastUri.equals(lastBadHtml));
	}

	/**
	 * Called from the metadata task's callback; clears the pending lookup and posts to the main
	 * thread, where it removes the progress dialog, fills the track-info fields and shows dialog
	 * 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio282805.this.removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference, so only that instance counts
					// as no metadata.
					if((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						// The stream's song title goes below the item title after a blank line,
						// for example "Station", blank line, then "Song".
						if(shoutcastInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						StringBuilder shoutcastBuilder = new StringBuilder();
						// A non-zero status reads as online; then listener counts, peak, maximum
						// and bitrate follow, each on its own line.
						if(shoutcastInfo.status != 0)
							shoutcastBuilder.append(getString(R.string.metadata_status_online));
						else
							shoutcastBuilder.append(getString(R.string.metadata_status_offline));
						shoutcastBuilder.append(lineSeparator).append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
						shoutcastBuilder.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
						shoutcastBuilder.append(lineSeparator).append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
						shoutcastBuilder.append(lineSeparator).append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
						trackInfoShoutcast = shoutcastBuilder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The shuffle items leave success false, so the superclass also sees them; the repeat items
	 * act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				success = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				success = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				success = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				success = false;
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;

			case R.id.repeat_mode_off:
				success = false;
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;

			case R.id.repeat_mode_single:
				success = false;
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;

			// Saves the list position before expanding so the list can return to it when the new
			// playlist arrives.
			case R.id.refresh:
				success = true;
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Share text comes from the service's now-playing text plus a shareable URI, or else
			// from the playlist's current item, and falls back to the app name when both are
			// empty.
			case R.id.share:
				success = true;
				String shareString = "";
				if((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					// The placeholder no_track text is not shared.
					if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
						shareString = getString(R.string.listening_to, title);
					AudioItem item1 = audioService.getCurrentItem();
					if((item1 != null) && (item1.hasShareableUri()))
					{
						{
							if(shareString.length() > 0)
								shareString += " ";
							shareString += item1.uri;
						}
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
					shareString = getListeningText(playlist.getCurrentItem());
				// Empty text falls back to "listening to" with the app name.
				if(shareString.length() == 0)
					shareString = getString(R.string.listening_to, ColorUtils.getAppName(this, appNameResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
				break;

			case R.id.stop:
				success = true;
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			default:
				success = false;
				break;

		}


		// The superclass is asked only when this switch did not handle the item.
		success = success || super.onOptionsItemSelected(item);
		return success;
	}

	/**
	 * Handles the player buttons. Play sends the current index to the service; previous and next
	 * go through the service when it plays this playlist, and otherwise only move this playlist's
	 * index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			switch(v.getId())
			{
				case R.id.play:
				{
					if(audioService != null)
					{
						// The service is given this playlist before the play intent, so a press
						// plays this screen's list even if another was loaded.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist index 0 is sent.
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						i.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
						startService(i);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if(audioService != null)
					{
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				}
				case R.id.stop:
				{
					if(audioService != null)
					{
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				}
				case R.id.prev:
				{
					if(isPlayingCurrentPlaylist())
					{
						Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(i);
					}
					else if(playlist != null)
					{
						// Moves the selection without starting playback, since the service is idle
						// or on another playlist.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				case R.id.next:
				{
					if(isPlayingCurrentPlaylist())
					{
						Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(i);
					}
					else if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
				case R.id.indicator_shuffle:
				{
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch(repeatMode)
					{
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
					break;
				}
			}
		}
	}

	/**
	 * Saves the dialog, refresh and title state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A running lookup is saved as its item so the recreated activity can tell one was
		// pending.
		if(pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll position is read only while the info dialog is showing; otherwise the
		// last stored value is kept.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Records that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists, refreshes ads and picks up manager work that finished while
	 * stopped: an EXPANDED status expands again and a SAVED status reloads the file with the 24
	 * hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdHelper.refreshAds();
			PlaylistStatus playlistStatus = Audio282805_PlaylistManager.getStatus(this);

			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * toolbarSwatch of -1 means no palette colour, so the controls' background is left unchanged;
	 * the accent is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch)
	{
		if(toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentSwatch);

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Code 50 returns from the write-settings screen: if the grant is now present the pending save
	 * continues with the storage check, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
			{
				if(canWriteSettings())
				{
					if((pendingRequestCode != -1) && (pendingSaveType != -1))
					{
						saveWithStoragePermission(pendingRequestCode, pendingSaveType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingSaveType = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1, 2 and 3 set the pending track as ringtone, notification or alarm sound once storage
	 * access is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingSaveType, 1);
				}
				break;
			}
			case 2:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingSaveType, 2);
				}
				break;
			}
			case 3:
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingSaveType, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every result, granted or not, so a stale pending save cannot run later.
		pendingRequestCode = -1;
		pendingSaveType = -1;
	}

	/**
	 * The same listener serves OK and cancel, so it must check the button id it receives.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * URI of the last stream whose metadata request failed with code -1 or -3; volatile because
	 * the task callback writes it, and saved with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Row taps from the adapter; negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int pos)
	{
		if(pos >= 0)
		{
			playTrackAt(pos);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a valid row, using the row position as every item's id so
	 * onContextItemSelected can find the track. The ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos)
	{
		if((playlist != null) && (playlist.isValidIndex(pos)))
		{
			AudioItem item = playlist.getItem(pos);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(ringtoneMenuEnabled)
			{
				if(isCellularPhone())
				{
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if(notificationMenuEnabled)
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(4, pos, 0, R.string.audio_context_menu_share);

		}
	}

	/**
	 * Applies broadcasts from AudioService to the screen, but only while the service is playing
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Checked once per broadcast; broadcasts about another playlist are ignored.
			boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
			if(playingCurrentPlaylist)
			{
				if("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action))
				{
					String result = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra does not name a PlaybackState.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(result);
					switch(newState)
					{
						case Preparing:
						{
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if(titleBlinker != null)
							{
								if(currentTimeView != null)
								{
									titleBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						// Stopped resets the bar and times, shows the play button and blanks the
						// title unless it is already the no-track text.
						case Stopped:
							if(seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if(seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if(titleBlinker != null)
							{
								if(currentTimeView != null)
								{
									titleBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(titleBlinker != null)
							{
								if(currentTimeView != null)
								{
									titleBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Paused starts the blinking of the time label.
						case Paused:
							updatePlayPauseButtons(false);
							if(titleBlinker != null)
								titleBlinker.start();
							break;
						default:
							break;
					}

					// Every state change redraws the list so row indicators follow the playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action))
				{
					// Seeks reported by the service move the bar and time label only once the seek
					// bar has been found.
					if(seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty now-playing text is shown as no_track; a stopped service blanks the
					// title unless it already shows no_track.
					String result = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					if((result == null) || (result.length() == 0))
						result = getString(R.string.no_track);
					else if(audioService != null)
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
									result = "";
							}
						}
					}
					setTrackTitle(result);
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action))
				{
					String result = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if(result != null)
						setTrackTitle(result);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Takes finished manager work: a loaded or expanded playlist replaces the current one keeping
	 * the stored modes, a not-loaded result starts an expansion, and an ERROR with ERROR_EXPANDING
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service receives the new list only
				// if it has none or was already playing the old UI playlist.
				boolean updatePlaylist = true;
				if((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
					updatePlaylist = false;
				// The stored modes are read first and applied to the new playlist, since the
				// loaded file may hold other values.
				Playlist.RepeatMode lastRepeatMode = getRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio282805_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved again right away.
					savePlaylist();
					if(updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if(audioService != null)
					{
						boolean isPlaying = isPlayingCurrentPlaylist();
						if(isPlaying)
						{
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if(titleBlinker != null)
									titleBlinker.start();
							}
						}
					}
				}
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved file was missing or too old, so the playlist is rebuilt from the
				// resources.
				expandPlaylist();
			}
			else if("com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updatePlaylist = true;
				if((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
					updatePlaylist = false;
				Playlist.RepeatMode lastRepeatMode = getRepeatMode();
				Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio282805_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if(!"com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivatra.sdfawertasdafasd.Audio282805.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
		}
	}
}
