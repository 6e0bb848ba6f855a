/*
 * Drives a music player screen: it lists tracks in a RecyclerView, mirrors and commands a bound
 * AudioService, and routes track actions chosen from a context menu. The playlist arrives
 * asynchronously. onCreate either builds it from resource arrays or asks
 * Audio282887_PlaylistManager to LOAD it, and PlaylistManagerReceiver adopts the result from the
 * manager's shared current-playlist slot, falling back to an EXPAND when nothing was saved.
 * Playback commands go out as startService intents built from the service's action strings, while
 * AudioServiceReceiver turns the service's broadcasts back into seek bar, time, title and button
 * updates. The bind and receiver registrations made in onStart are undone in onStop. Shuffle and
 * repeat modes persist in shared preferences under PREFERENCE_DOMAIN and are reread whenever
 * needed.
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
 * Implements the three listeners itself, so one instance is the click handler for every transport
 * button and also the adapter's row and context-menu callback; refreshPlaylistView passes this
 * three times to the adapter.
 */
public class Audio282887
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.NavigationChecker parentReachability = new AndromoActivity.NavigationChecker();
	private static boolean firstLaunch = true;

	/**
	 * Stays -1 until onCreate replaces it with ColorUtils.getAppNameResId; it is then handed to
	 * ColorUtils.getAppName to build the generic share text.
	 */
	int themeColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Request code (RINGTONE_REQUEST, NOTIFICATION_REQUEST or ALARM_REQUEST) and track index of a
	 * system-sound request that is waiting on a permission round trip; -1 in either means nothing
	 * is pending. handleStoragePermission and requestWriteSettings set both together, and every
	 * path that finishes or declines the request clears both together.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Service instance taken from the binder in playerConnection. It is null before the first
	 * connection and again after onDestroy, so each use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSession cacheStatusListener;
	/**
	 * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track info dialog. showTrackInfo fills them for live streams
	 * and the TrackInfoCallback in onPrepareDialog fills them for files; onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
	 * onPrepareDialog can pick it up, and cleared when a result or a failure arrives. A non-null
	 * value saved in the instance state makes onCreate load the playlist with maximum age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live stream's uri with this value to decide whether onPrepareDialog
	 * starts a metadata fetch. The fetch's onError writes it for codes -3 and -1, and it is kept
	 * across recreation under LAST_BAD7_HTML.
	 */
	volatile String lastHtml;
	/**
	 * Set when Playlist.isExpandable reports that the track resources need expanding. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 start once both a playlist and the service are available.
	 * onServiceConnected or refreshPlaylistView consumes and clears it, whichever sees both first;
	 * onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item; null before the menu exists or when the menu was built
	 * without a refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records an expand request that arrived before refreshMenuItem existed; onCreateOptionsMenu
	 * replays it. The flag is saved in the instance state so the spinner survives recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
	 * only when it is set, and the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. When onServiceConnected finds the service holding the same list,
	 * this field takes the service's own instance, so later mode changes made on it reach the
	 * service as well.
	 */
	private Playlist playlist;
	/**
	 * A single Toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Builds the share sentence for one item: the title, then artist, album and year in
	 * parentheses, then the uri when hasShareableUri allows it, all passed into the listening_to
	 * string. Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
	 * 1999)"; a shareable uri "U" extends it to "Song (Band, 1999) U". An untitled item falls back
	 * to its bare uri without the shareable check. A null item, or an untitled item with no uri,
	 * passes an empty argument.
	 */
	private String describeTrack (AudioItem audioItem)
	{
		String trackTitle;

		if ( audioItem != null )
		{
			trackTitle = audioItem.title;
			if ( trackTitle != null && trackTitle.length() > 0 )
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );
				// Album and year get a ", " prefix only after an artist or an album. So an item
				// with only an album and a year reads "(Album, 1999)", and one with only a year
				// reads "(1999)".
				if ( hasArtist || hasAlbum || hasYear )
				{
					trackTitle += " (";
					if ( hasArtist )
					{
						trackTitle += artist;
						if ( hasAlbum )
						{
							trackTitle += ", " + album;
						}
						if ( hasYear )
						{
							trackTitle += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						trackTitle += album;
						if ( hasYear )
						{
							trackTitle += ", " + year;
						}
					}
					else if ( hasYear )
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if ( audioItem.hasShareableUri() )
				{
					if ( trackTitle.length() > 0 )
					{
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if ( uri != null && uri.length() > 0 )
				{
					trackTitle = audioItem.uri;
				}
				else
				{
					trackTitle = "";
				}
			}
		}
		else
		{
			trackTitle = "";
		}

		return getString(R.string.listening_to,trackTitle);
	}

	/**
	 * Second step of a system-sound request, reached once write-settings access is present. It
	 * records the request, then acts at once if WRITE_EXTERNAL_STORAGE is already granted and asks
	 * for it otherwise. When the platform wants a rationale shown, a confirm dialog comes first,
	 * and only its OK button leads to the request; the other button and a cancel clear the pending
	 * pair. onRequestPermissionsResult receives the answer under the same request code and reads
	 * the track index back from pendingTrackIndex.
	 */
	private void handleStoragePermission (int requestCode, int actionId)
	{
		pendingPermissionType = requestCode;
		pendingTrackIndex = actionId;

		int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if ( storagePermission != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick (DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio282887.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;

							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// The sound request codes 1, 2 and 3 double as permission request codes, so
				// onRequestPermissionsResult can tell which sound type was asked for.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// The permission is already held: the sound is set now and the pending pair is
			// cleared, because no callback will follow.
			switch ( requestCode )
			{
				case RINGTONE_REQUEST:
					setSystemSound(actionId,RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_REQUEST:
					setSystemSound(actionId,RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_REQUEST:
					setSystemSound(actionId,RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends the LOAD action to Audio282887_PlaylistManager with the playlist file name and
	 * maxAgePlaylistMillis as the MAX_AGE_MILLISECS extra. The result is not returned here; it
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist (long maxAgePlaylistMillis)
	{
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.action.LOAD",null,this,Audio282887_PlaylistManager.class);

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME","Audio282887_playlist.json");
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgePlaylistMillis);

		startService(intent);
	}

    /**
     * Final step of a live stream's info request. It clears the fetch bookkeeping, then, through
     * handler on the main thread, replaces the progress dialog with the track info dialog. With
     * metadata present, the song title follows the item title after a blank line: item "Radio" and
     * song "Tune" give "Radio", two line separators, then "Tune". The metadata block lists online
     * or offline status (a status of 0 shows offline), listener counts and bitrate. Null or
     * ShoutcastInfo.empty() leaves only the item title. Artist, album and year are blanked so that
     * onPrepareDialog hides those sections.
     */
    void showTrackInfo (final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if ( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run ()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String crlf = System.getProperty("line.separator");

                    if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
                    {
                        if ( shoutcastInfo.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle = audioItem.title + crlf + crlf + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (shoutcastInfo.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + crlf + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,shoutcastInfo.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners,shoutcastInfo.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners,shoutcastInfo.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate,shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

	/**
	 * SHUFFLE draws the button in the full toolbar text color and every other mode in the dimmed
	 * color. Both colors come from applyThemeColors, so they match the theme only after it has
	 * run. The SHUFFLE branch keeps whatever drawable the button already has.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleControl = ( ImageButton ) findViewById(R.id.indicator_shuffle);
		if ( shuffleControl != null )
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleControl.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN );
					break;

				case SHUFFLE:
					shuffleControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleControl.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
	 * icon, stores the mode name under PLAYLIST_MODE, and shows the toast text if one is given.
	 * The local list is reshuffled whenever SHUFFLE is chosen. The service's list is reshuffled
	 * only when hasSameOrder reports an order different from the local list, so a service list
	 * already in the freshly shuffled order is left as it is. Menu items pass null to skip the
	 * toast; the shuffle button passes text.
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toast)
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				boolean needToShuffle = ( playlist != null ? ( ! servicePlaylist.hasSameOrder(playlist) ) : true );
				if ( needToShuffle )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(Audio282887.PREFERENCE_DOMAIN,0);
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString(Audio282887.PLAYLIST_MODE,shuffleMode.name());
				// commit stores the name before returning, so the loadShuffleMode calls made right
				// afterwards by onPrepareOptionsMenu and the button handler see the new mode.
				editor.commit();
			}
		}

		if ( toast != null && toast.length() > 0 )
		{
			showToast(toast);
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the full text color.
	 */
	private void updateRepeatIcon (Playlist.RepeatMode repeatMode)
	{
		ImageView repeatControl = ( ImageView ) findViewById(R.id.indicator_repeat);
		if ( repeatControl != null )
		{
			switch (repeatMode)
			{
				case OFF:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatControl.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatControl.setColorFilter(ThemeUtils.getAttributeColor(this,R.attr.colorPrimary));
					repeatControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatControl.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local list, updates the icon, and stores the
	 * name under REPEAT_MODE, where loadRepeatMode and onPrepareOptionsMenu read it back. Unlike
	 * shuffle, the service receives the mode through its own setRepeatMode call rather than
	 * through a field on its playlist.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String toast)
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode(repeatMode);
		}

		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getSharedPreferences(Audio282887.PREFERENCE_DOMAIN,0);
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString(Audio282887.REPEAT_MODE,repeatMode.name());
				editor.commit();
			}
		}

		if ( toast != null && toast.length() > 0 )
		{
			showToast(toast);
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( ! "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
				"com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or a
	 * touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog (String message,DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only when playing is true
	 * and the service holds this playlist, so while another playlist plays, this screen still
	 * offers play.
	 */
	private void updatePlayPauseButtons (boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById(R.id.pause);
		}
		if ( pauseButton != null )
		{
			if ( showPause )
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
	 * True for a non-null value that differs from lastHtml; null always counts as not new.
	 */
	private boolean isNewHtml (String html)
	{
		return ( html != null && ! html.equals(lastHtml) );
	}

	/**
	 * First step of a system-sound request, used when Settings.System.canWrite is false. It
	 * records the pending pair, explains the need in a confirm dialog, and on OK opens the system
	 * screen for this package. The outcome returns to onActivityResult under
	 * WRITE_SETTINGS_REQUEST, which rechecks access and continues with handleStoragePermission
	 * using the stored pair; that is why OK leaves the pair set.
	 */
	private void requestWriteSettings (int requestCode, int actionId)
	{
		pendingPermissionType = requestCode;
		pendingTrackIndex = actionId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick (DialogInterface dialog, int which)
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;

					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel (DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Reuses one Toast created with empty text, so a quick series of messages replaces the
	 * displayed text instead of queuing several toasts. Null or empty messages are ignored.
	 */
	private void showToast (String message)
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colors the transport controls and the title and time texts. A tintColor of -1 means no tint
	 * was supplied, so the text color comes from the primary text color of the theme's
	 * toolbar_theme; any other value is used directly. The dimmed color starts equal to the text
	 * color and becomes the secondary text color derived from it when toolbar_theme is set.
	 * Shuffle and repeat are reset to the dimmed color here, while updateShuffleIcon and
	 * updateRepeatIcon choose their color by mode.
	 */
	private void applyThemeColors (int tintColor)
	{
		int toolbarTheme = 0;

		if ( tintColor == -1 )
		{
			toolbarTheme = ThemeUtils.getAttributeResourceId(this,R.attr.toolbar_theme);
			if ( toolbarTheme != 0 )
			{
				toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,toolbarTheme));
			}
		}
		else
		{
			toolbarTextColor = tintColor;
		}

		// The text color for dimmed items is the same as the text color, but with the theme's opacity applied.
		toolbarDimColor = toolbarTextColor;

		toolbarTheme = ThemeUtils.getAttributeResourceId(this,R.attr.toolbar_theme);
		if ( toolbarTheme != 0 )
		{
			toolbarDimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,toolbarTheme),toolbarTextColor);
		}

		ImageView playControl = ( ImageView ) findViewById(R.id.play);
		if ( playControl != null )
		{
			playControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseControl = ( ImageView ) findViewById(R.id.pause);
		if ( pauseControl != null )
		{
			pauseControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = ( TextView ) findViewById(R.id.track_title);
		if ( titleText != null )
		{
			titleText.setTextColor(toolbarTextColor);
		}

		TextView currentTimeText = ( TextView ) findViewById(R.id.time_current);
		if ( currentTimeText != null )
		{
			currentTimeText.setTextColor(toolbarTextColor);
		}

		ImageView prevControl = ( ImageView ) findViewById(R.id.prev);
		if ( prevControl != null )
		{
			prevControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextControl = ( ImageView ) findViewById(R.id.next);
		if ( nextControl != null )
		{
			nextControl.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleControl = ( ImageView ) findViewById(R.id.indicator_shuffle);
		if ( shuffleControl != null )
		{
			shuffleControl.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatControl = ( ImageView ) findViewById(R.id.indicator_repeat);
		if ( repeatControl != null )
		{
			repeatControl.setColorFilter(toolbarDimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = ( TextView ) findViewById(R.id.time_total);
		if ( totalTimeText != null )
		{
			totalTimeText.setTextColor(toolbarTextColor);
		}
	}

	/**
	 * Checks each precondition in turn and reports the first one that fails in a long toast:
	 * external storage mounted, a playlist present, a valid index, a non-live item, and for
	 * ringtones a device with telephony. When all pass, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type and does the work; its result broadcast goes to
	 * SetRingtoneReceiver.
	 */
	private void setSystemSound (int itemIndex, int type)
	{
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = ( playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null );
				if ( audioItem != null )
				{
					boolean liveStream = audioItem.type.isLiveStream();
					if ( ! liveStream )
					{
						// Notification and alarm sounds skip the telephony check; only
						// TYPE_RINGTONE needs a phone.
						if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE )
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Caches the view after the first successful lookup; a missing view makes the call a no-op.
	 */
	private void setTotalTime (String totalTime)
	{
		if ( totalTimeView == null )
		{
			totalTimeView = ( TextView ) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Starts track which of this screen's playlist. It moves the local cursor, hands the playlist
	 * to the service with autoplay off, and sends the play action with TRACK_INDEX. The adapter
	 * lookup only confirms that the index holds an item; nothing is sent when the item or the
	 * service is missing. If the service is not yet bound, the same intent is used to bind and
	 * onServiceConnected refreshes the seek bar; otherwise updateSeekBar runs at once.
	 */
	private void playTrackAt (int which)
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex(which);
		}

		AudioItem audioItem = null;
		PlaylistAdapter playlistAdapter = ( PlaylistAdapter ) playlistView.getAdapter();
		if ( playlistAdapter != null )
		{
			audioItem = ( AudioItem ) playlistAdapter.getItem(which);
		}

		if ( audioItem != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",which);
			startService(intent);

			// Clearing the title view makes updateSeekBar look it up again and show the service's
			// now-playing text for the new track.
			trackTitleView = null;
			if ( ! serviceBound )
			{
				serviceBinding = true;
				bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime (String currentTime)
	{
		if ( currentTimeView == null )
		{
			currentTimeView = ( TextView ) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey ()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other type; every
	 * caller in this class passes one of the three.
	 */
	private String getSoundTypeName (int type)
	{
		String typeName = null;

		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return (typeName);
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it is saved in the instance
	 * state and available to AudioServiceReceiver's comparisons with the no_track text.
	 */
	private void setTrackTitle (String text)
	{
		statusText = text;

		if ( trackTitleView == null )
		{
			trackTitleView = ( TextView ) findViewById(R.id.track_title);
		}

		if ( trackTitleView != null )
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Row tap from the adapter; negative indexes are ignored.
	 */
	@Override
	public final void onTrackSelected (int which)
	{
		if (which >= 0)
		{
			playTrackAt (which);

			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the menu only for a valid index, so an out-of-range index leaves it empty. The info
	 * entry is added only when the item exists. The ringtone entry also requires telephony, and
	 * the show flags filter the other entries.
	 */
	@Override
	public final void onCreateTrackContextMenu (ContextMenu menu, int which)
	{
		if ( playlist != null && playlist.isValidIndex(which) )
		{
			AudioItem audioItem = playlist.getItem(which);

			if ( audioItem != null )
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(ContextMenuGroups.GROUP_INFO, which, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( showRingtoneItem && hasTelephony() )
			{
				menu.add(ContextMenuGroups.GROUP_RINGTONE_SETTING, which, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if ( showNotificationItem )
			{
				menu.add(ContextMenuGroups.GROUP_NOTIFICATION_SETTING, which, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if ( showAlarmItem )
			{
				menu.add(ContextMenuGroups.GROUP_ALARM_SETTING, which, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if ( showShareItem )
			{
				menu.add(ContextMenuGroups.GROUP_SHARE, which, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the name stored under REPEAT_MODE in PREFERENCE_DOMAIN, defaulting to OFF on a fresh
	 * install. Because getString is given a default, valueOf always returns a mode or throws for a
	 * stored name that matches no constant. The fallback to the playlist, the service or OFF
	 * therefore runs only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode ()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences(Audio282887.PREFERENCE_DOMAIN,0);
		if ( preferences != null )
		{
			String defaultValue = Playlist.RepeatMode.OFF.name();

			String value = preferences.getString(Audio282887.REPEAT_MODE,defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return (repeatMode);
	}

	/**
	 * Same scheme as loadRepeatMode, using PLAYLIST_MODE and a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode loadShuffleMode ()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences(Audio282887.PREFERENCE_DOMAIN,0);
		if ( preferences != null )
		{
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();

			String value = preferences.getString(Audio282887.PLAYLIST_MODE,defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (shuffleMode);
	}

	/**
	 * Stores, in this activity's own preferences rather than PREFERENCE_DOMAIN, the first fully
	 * visible row for refreshPlaylistView to scroll back to, together with the playlist's playback
	 * state name and current index. Nothing is saved until onCreate has created the layout
	 * manager.
	 */
	private void savePlaybackState ()
	{
		if ( layoutManager != null )
		{
			int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list; 0 is stored instead
			// so that the later scroll gets a valid position.
			if ( visibleItem == -1 )
			{
				visibleItem = 0;
			}

			// Remember top of current list page for when user returns.
			SharedPreferences preferences = getPreferences(0);
			SharedPreferences.Editor editor = ( preferences != null ? preferences.edit() : null );
			if ( editor != null )
			{
				editor.putInt(Audio282887.LIST_INDEX,visibleItem);

				if ( playlist != null )
				{
					editor.putString(Audio282887.PLAYER_STATE_KEY, playlist.playbackState.name());
					editor.putInt(Audio282887.CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	/**
	 * Synchronizes the cache entries with the playlist and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground reads the activity's playlist
		 * and services through it directly from the worker thread.
		 */
		Audio282887 activity;

		/**
		 * Walks every playlist item, stopping early when cancelled, and reconciles each cache
		 * entry. A downloaded entry whose file is missing is marked not downloaded; while storage
		 * is unavailable, every downloaded entry is marked so. With a service bound, the task also
		 * downloads QUEUED entries when auto download is on, stops PLAYING or STREAMING entries
		 * that are not the service's current track of this playlist, and marks that current track
		 * STREAMING, PLAYING or PAUSED from the service's state. It returns whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground (Object[] values)
		{
			boolean changed = false;

			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				boolean saveFiles = CacheSettings.isStorageAvailable();
				boolean cacheAllSongs = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null )
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if ( isPlayingThisPlaylist )
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service plays another playlist, an empty item is compared
						// instead, which gives isSameTrack a non-null argument.
						currentItem = AudioItem.empty();
					}

					int itemCount = activity.playlist.size();

					for (int index = 0; index < itemCount && ! isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if ( audioItem != null )
						{
							String uri = audioItem.uri;

							boolean currentTrack = audioItem.isSameTrack(currentItem);

							if ( activity.audioCacheService.hasItem(uri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if ( cacheItem.downloaded )
								{
									boolean fileExists = false;

									if ( saveFiles && activity.audioCacheService != null && uri != null && uri.length() > 0 )
									{
										File audioFile = new File(activity.audioCacheService.getFilePath(uri));
										if ( audioFile.exists() )
										{
											fileExists = true;
										}
									}

									if ( ! fileExists )
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								if ( cacheAllSongs && state == CacheItem.CacheState.QUEUED )
								{
									if ( audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
									{
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
								{
									// Example: an entry still marked PLAYING after the service
									// moved to another track or to another playlist goes back to
									// STOPPED.
									if ( ! isPlayingThisPlaylist || ! currentTrack )
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// This step does not depend on hasItem, so the current track's status
							// is set whether or not the check above found an entry.
							if ( isPlayingThisPlaylist && currentTrack )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // No audio service.
				{
					int itemCount = activity.playlist.size();

					for (int index = 0; index < itemCount && ! isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if ( audioItem != null )
						{
							String uri = audioItem.uri;

							if ( activity.audioCacheService.hasItem(uri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if ( cacheItem.downloaded )
								{
									boolean fileExists = false;

									if ( saveFiles && activity.audioCacheService != null && uri != null && uri.length() > 0 )
									{
										File audioFile = new File(activity.audioCacheService.getFilePath(uri));
										if ( audioFile.exists() )
										{
											fileExists = true;
										}
									}

									if ( ! fileExists )
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// The result is boxed because this AsyncTask is used raw, so doInBackground must
			// return an Object.
			return (new Boolean(changed));
		}

		@Override
		protected final void onCancelled ()
		{
		}

		/**
		 * Runs on the main thread. It redraws the list only when something changed and the task
		 * was not cancelled in the meantime.
		 */
		@Override
		protected final void onPostExecute (Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();

			if ( ! isCancelled() && changed && activity.playlistView != null )
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the transport bar. Play hands this playlist to the service and starts it at the
	 * playlist's current index, or 0 without a playlist. Prev and next go to the service only
	 * while it holds this playlist; otherwise they move the local cursor and redraw the list so
	 * the highlighted row follows. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Both start from the stored mode.
	 */
	@Override
	public void onClick (View view)
	{
		Intent intent;

		if ( view != null )
		{
			int viewId = view.getId();

			if ( viewId == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
				{
					intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
				{
					intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
			}
			else if ( viewId == R.id.prev )
			{
				if ( isPlayingThisPlaylist() )
				{
					intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if ( playlist != null )
				{
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( viewId == R.id.next )
			{
				if ( isPlayingThisPlaylist() )
				{
					intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else if ( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( viewId == R.id.indicator_shuffle )
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ( viewId == R.id.indicator_repeat )
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * True only when both objects exist and isSameAs reports that the service holds this screen's
	 * list. Most receiver, button and seek bar logic depends on this check.
	 */
	private boolean isPlayingThisPlaylist ()
	{
		return ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) );
	}

	/**
	 * Before API 23 no grant is needed, so the result there is always true.
	 */
	private boolean canWriteSystemSettings ()
	{
		boolean canWriteSettings = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return (canWriteSettings);
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasTelephony ()
	{
		TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Items added in onCreateTrackContextMenu carry the track index as their item id and the action as
	 * their group id. Any group not handled here falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// An item id of -1 carries no track index, so such items go straight to the superclass.
		boolean handled = false;
		Intent intent;

		int itemIndex = item.getItemId();
		if ( itemIndex != -1 )
		{
			switch ( item.getGroupId() )
			{
				// Each system-sound group first checks the write-settings grant: with it, the flow
				// continues in handleStoragePermission, without it in requestWriteSettings. The
				// group is marked handled even when its show flag is off, so the superclass never
				// receives it.
				case ContextMenuGroups.GROUP_RINGTONE_SETTING:
					if ( showRingtoneItem )
					{
						if ( canWriteSystemSettings() )
						{
							handleStoragePermission(Audio282887.RINGTONE_REQUEST,itemIndex);
						}
						else
						{
							requestWriteSettings(Audio282887.RINGTONE_REQUEST,itemIndex);
						}
					}
					handled = true;
					break;

				case ContextMenuGroups.GROUP_NOTIFICATION_SETTING:
					if ( showNotificationItem )
					{
						if ( canWriteSystemSettings() )
						{
							handleStoragePermission(Audio282887.NOTIFICATION_REQUEST,itemIndex);
						}
						else
						{
							requestWriteSettings(Audio282887.NOTIFICATION_REQUEST,itemIndex);
						}
					}
					handled = true;
					break;

				case ContextMenuGroups.GROUP_ALARM_SETTING:
					if ( showAlarmItem )
					{
						if ( canWriteSystemSettings() )
						{
							handleStoragePermission(Audio282887.ALARM_REQUEST,itemIndex);
						}
						else
						{
							requestWriteSettings(Audio282887.ALARM_REQUEST,itemIndex);
						}
					}
					handled = true;
					break;

				// Shares describeTrack's text for the chosen row. If that text is empty, the
				// generic listening_to text with the app name is used. A missing playlist or item
				// produces a toast and no share.
				case ContextMenuGroups.GROUP_SHARE:
					if ( showShareItem )
					{
						intent = null;
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem(itemIndex);

							if ( audioItem != null )
							{
								String trackTitle = describeTrack(audioItem);

								if ( trackTitle.length() == 0 )
								{
									trackTitle = getString(R.string.listening_to, ColorUtils.getAppName(this,themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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

						if ( intent != null )
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;

				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch when that dialog is prepared.
				case ContextMenuGroups.GROUP_INFO:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);

						if ( audioItem != null )
						{
							audioItem.type.isLiveStream();

							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;

				// Downloads and plays through the bound cache service when one is available;
				// otherwise it starts AudioCacheService with a DOWNLOAD intent whose AUTOPLAY
				// extra is true. Live streams and items that are not downloadable are ignored.
				case ContextMenuGroups.GROUP_CACHE_PLAY:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.download
										(
												audioItem.uri,  // uri
												false,            // force,
												true            // play immediately
										);
							}
							else
							{
								intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				// Same as the play entry, but with the autoplay flag false, so the file is only
				// fetched.
				case ContextMenuGroups.GROUP_CACHE_DOWNLOAD:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.download
										(
												audioItem.uri,
												false,
												false
										);
							}
							else
							{
								intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the bound cache service; without it the entry is ignored.
				case ContextMenuGroups.GROUP_CACHE_CANCEL_DOWNLOAD:
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if ( audioItem != null )
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;

				// Play and resume both restart through playTrackAt; no resume position is passed
				// from here.
				case ContextMenuGroups.GROUP_TRACK_PLAY:
				case ContextMenuGroups.GROUP_TRACK_RESUME:
					playTrackAt(itemIndex);

					getEventKey();
					getActivityTitleForAnalytics();

					handled = true;
					break;

				// Pause and stop act only when the item is the current track of the playlist the
				// service holds.
				case ContextMenuGroups.GROUP_TRACK_PAUSE:
					if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case ContextMenuGroups.GROUP_TRACK_STOP:
					if ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				// When the item is the service's current track, the service rewinds it to 0 and,
				// with the cache service bound, the cached progress is also set to 0. For any
				// other item only the cached progress is reset, which needs the cache service. The
				// list is redrawn when either happened.
				case ContextMenuGroups.GROUP_TRACK_RESET:
					if ( audioService != null && playlist != null )
					{
						boolean playlistChanged;

						if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if ( audioCacheService != null )
							{
								audioCacheService.setProgress(playlist.getUri(itemIndex),0);
							}
							playlistChanged = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setProgress(playlist.getUri(itemIndex),0);
							playlistChanged = true;
						}
						else
						{
							playlistChanged = false;
						}

						if ( playlistChanged )
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Deletes through the bound cache service, or otherwise through a DELETE intent to
				// AudioCacheService carrying the item's uri.
				case ContextMenuGroups.GROUP_CACHE_DELETE_LOCAL_FILE:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if ( audioItem != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				default:
					break;
			}
		}

		if ( ! handled )
		{
			handled = super.onContextItemSelected(item);
		}

		return (handled);
	}

	/**
	 * Looked up lazily by updatePlayPauseButtons and onCreate and then kept.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Background color from onToolbarSwatchReady, applied to the music controls.
	 */
	private int toolbarColor;
	/**
	 * Both colors are replaced by applyThemeColors. The repeat indicator in OFF and the shuffle
	 * indicator when not shuffling use the dim color.
	 */
	private int toolbarDimColor = (( int ) 0xdfffffff);
	private int toolbarTextColor = (( int ) 0xdfffffff);

	/**
	 * On connect, keeps the cache service and queues the loading of this screen's cache file. On
	 * disconnect only the bound flag and the status listener are dropped; audioCacheService keeps
	 * its last reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder binder)
		{
			audioCacheService = ( AudioCacheService ) (( ServiceBinder ) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.queueLoad("Audio282887_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

    /**
     * On connect, reconciles the playlists. A service with a missing or empty playlist receives
     * this one. A service holding the same list has its instance adopted as playlist and pushed
     * into the adapter, so both sides share one object. Any other service playlist is left alone.
     * A pending autoplay then starts track 0, and the icons are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

			// Resumes the blinking time display if the service was already paused when the
			// activity attached.
			if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				if ( blinker != null )
				{
					blinker.start();
				}
			}

			if ( playlist != null && audioService != null )
			{
				Playlist audioList = audioService.getPlaylist();
				if ( audioList == null || audioList.size() == 0 )
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if ( playlist.isSameAs(audioList) )
				{
					playlist = audioList;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist(audioList);
					}
				}

				if ( autoPlayPending )
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Prevents a second bindService call while one is in flight. onStart and playTrackAt set it,
     * and onStop clears it after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Show flags for the context-menu entries and the share item in the options menu.
     * onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private TextView currentTimeView;
	private AudioCacheService audioCacheService;
	/**
	 * The visibility the blinker applies on its next tick; each tick applies it and then flips it,
	 * so successive ticks alternate between visible and invisible.
	 */
	private boolean blinkVisible = false;

	// Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so the
	 * runnables posted from showTrackInfo and onPrepareDialog update views there.
	 */
	private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and current time from the service, and re-posts itself on the seek
     * bar every 1000 ms while the service is playing. Once playback stops the chain ends, and
     * updateSeekBar, reached from onStart, playTrackAt or a Playing broadcast, starts it again. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int progress = audioService.getPosition();
                    if ( progress != -1 )
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
					}
                    else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

                    if ( audioService.isPlaying() )
                    {
						seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Update the seek bar whenever audio service changes to active state.
	 */
	private void updateSeekBar ()
	{
		// Looked up on every call because onStop drops the reference.
		seekBar = ( SeekBar ) findViewById(R.id.seekbar);

		if ( seekBar != null )
		{
			// Enabled only while the service holds this playlist. Otherwise the bar is disabled,
			// and the listener and buttons are left as they were.
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The maximum is the track duration, so progress values and seekTo use the
					// service's position units; TimeFormatter turns both into text.
					seekBar.setMax(audioService.getDuration());

					if ( trackTitleView == null )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if ( progress != -1 )
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if ( duration != -1 )
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater,1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}


				// Only user drags seek, and only while this playlist is loaded in the service; the
				// time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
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
	 * Publishes playlist through Audio282887_PlaylistManager.setCurrentPlaylist before sending
	 * SAVE, because the intent carries only the file name. The manager answers with
	 * PLAYLIST_SAVED, which needs no action.
	 */
	private void savePlaylistToFile ()
	{
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.action.SAVE",null,this,Audio282887_PlaylistManager.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME","Audio282887_playlist.json");

		Audio282887_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Download the playlist content to the current view.
	 */
	private void expandPlaylist ()
	{
		// Publishes an expander that carries the key, source, stored modes and owner class, but
		// skips the fromResources step that onCreate uses. The track resource ids travel as intent
		// extras instead, and the manager fills the list, saves it because of
		// SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED. The spinner runs until
		// hideRefreshAction is called for that broadcast or for an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio282887_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio282887/playlist_768762_703316_282887";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio282887_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",R.array.Audio282887_track_files);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio282887_track_titles);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio282887_track_descriptions);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio282887_track_types);
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME","Audio282887_playlist.json");
		intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(intent);

		// Show the refresh action while the service works.
		showRefreshAction();
	}

	/**
	 * Refresh the RecyclerView based on the current playlist content.
	 */
	private void refreshPlaylistView ()
	{
		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap the playlist in. The list then scrolls to the row savePlaybackState
		// stored, or to 0 if none was stored.
		if ( playlistView != null )
		{
			if ( playlistView.getAdapter() == null )
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282887));
			}
			else
			{
				PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();
				if ( adapter != null )
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Get the list index of the page our list was on and scroll to it.
			SharedPreferences prefs = getPreferences(0);
			if ( prefs != null )
			{
				int index = prefs.getInt(Audio282887.LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if ( autoPlayPending && playlist != null && audioService != null )
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean serviceContainsShow = playlist.isSameAs(audioServicePlaylist);
				// Autoplay starts track 0 only if the service is stopped, or paused on a
				// different playlist. The flag is cleared either way.
				if ( audioService.isStopped() || ( audioService.isPaused() && ! serviceContainsShow ) )
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * With a menu item present, its action view is expanded now. Without one, refreshSpinning is
	 * set so that onCreateOptionsMenu expands it once the menu exists.
	 */
	private void showRefreshAction ()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	// The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
	// trackInfo fields.
	void refreshTrackInfo ()
	{
	}

	void stopTrackInfoTimeout ()
	{
	}

	/**
	 * Also clears refreshSpinning, so a later onCreateOptionsMenu does not replay an expansion
	 * that has already finished.
	 */
	void hideRefreshAction ()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Turns service broadcasts into UI updates, but only while the service holds this playlist;
	 * broadcasts about another playlist are dropped. TRACK_CHANGED is registered but matches none
	 * of the branches, so it changes nothing here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( isPlayingThisPlaylist() )
			{
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",0);

					// stateName must be the name of a PlaybackState constant; valueOf throws for
					// any other name and for null.
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							// The blinker is stopped and the time forced visible, so a blink cycle
							// cannot leave the time hidden once playback leaves the paused state.
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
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

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Clears the title unless it already shows the no_track text.
							if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							// Blink the time while paused.
							updatePlayPauseButtons(false);

							if (blinker != null)
							{
								blinker.start();
							}
							break;

						default:
							break;
					}

					// Redraw the track list.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int progress = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// After a stop, a non-empty text is blanked unless the title already shows
						// no_track, matching the Stopped case above.
						if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && ! statusText.equals(getString(R.string.no_track)) )
						{
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ( ! "com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action) )
				{
					String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist (Playlist loadedPlaylist)
	{
		// When the service holds a list that matches neither playlist nor the loaded list, the
		// method returns without touching the service. Otherwise the loaded list takes the
		// service's playback state and, unless the service list matches playlist, its current
		// track. If the service's index is -1 or names a different item from the one playing, the
		// loaded list is searched by item, then by uri. Example: the service list sits at index 4
		// but plays an item found at index 2 of the loaded list, so 2 becomes current.
		if ( audioService != null && loadedPlaylist != null )
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if ( audioPlaylist != null )
			{
				Playlist.prepare();

				if ( ! audioPlaylist.matches(( Object ) playlist) )
				{
					if ( ! audioPlaylist.isSameAs(loadedPlaylist) )
					{
						return;
					}

					int trackIndex = audioPlaylist.getCurrentIndex();
					if ( trackIndex == -1 || ! AudioItem.areSame(audioPlaylist.getItem(trackIndex),audioService.getCurrentItem()) )
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if ( audioItem != null )
						{
							trackIndex = loadedPlaylist.indexOf(audioItem);
							if ( trackIndex == -1 )
							{
								trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if ( loadedPlaylist.isValidIndex(trackIndex) )
					{
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This also runs when the service had no playlist, handing over the loaded list
			// without copying a playback state.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Get receiver for PlaylistManager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
		 * sync it into the service, and refresh the list and icons. LOADED also saves the list
		 * back, refreshes the seek bar, and resumes the blink for a paused service.
		 * playOnServiceList is computed against the previous playlist before it is replaced. It is
		 * true only when the service exists and holds no list or the same list, and in that case
		 * the service is pointed at the new list too.
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				boolean playOnServiceList = true;

				if ( audioService == null || ( audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) ) )
				{
					playOnServiceList = false;
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio282887_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylistToFile();

					if ( playOnServiceList )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the progress bar.
					updateSeekBar();

					if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						if ( blinker != null )
						{
							blinker.start();
						}
					}
				}
			}

			else if ( "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean playOnServiceList = true;

				if ( audioService == null || ( audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) ) )
				{
					playOnServiceList = false;
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio282887_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if ( playOnServiceList )
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Change the "refresh" action back to an overflow item if needed.
				hideRefreshAction();
			}

			else if ( "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// Build the complete playlist; a PLAYLIST_EXPANDED broadcast follows.
				expandPlaylist();
			}

			else if ( "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
				// Nothing to do.
			}

			else if ( "com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String statusName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
				if ( statusName != null )
				{
					// A status name that matches no constant makes valueOf throw. Only
					// ERROR_EXPANDING needs action here, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Restores the track info and menu state, then obtains a playlist in one of three ways. An
	 * expandable playlist is requested from the manager with LOAD. A fixed one is built at once
	 * from the four resource arrays. While the manager is already loading, nothing is requested
	 * and the manager's broadcast supplies the list. Theme colors are applied last, after the
	 * music controls are inflated, so the lookups in applyThemeColors find them.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282887_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if ( musicControls != null )
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControls.inflate();
			if ( musicControlsLayout == null )
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if ( playButton == null )
		{
			playButton = ( ImageButton ) findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById(R.id.pause);
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = ( ImageButton ) findViewById(R.id.prev);
		if ( prevButton != null )
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = ( ImageButton ) findViewById(R.id.next);
		if ( nextButton != null )
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = ( ImageButton ) findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = ( ImageButton ) findViewById(R.id.indicator_repeat);
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener(this);
		}

		playlistView = ( RecyclerView ) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if ( themeColor == -1 )
		{
			themeColor = ColorUtils.getAppNameResId(this);
		}

		boolean startTask = false;
		// The maximum playlist age for a normal start: 86,400,000 ms, that is 24 hours.
		long playlistTime = 86400000L;

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A fetch that was running at recreation is repeated, and startTask makes the load
			// below use a maximum age of 0.
			startTask = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if ( statusText != null )
			{
				setTrackTitle(statusText);
			}

			// Get status of progress action item.
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		autoPlayPending = false;

		// Only build the playlist here when the playlist manager is not already loading it.
		if ( ! Audio282887_PlaylistManager.isLoading(this) )
		{
			playlistExpandable = Playlist.isExpandable
					(
							this,
							R.array.Audio282887_track_types,
							R.array.Audio282887_track_files
					);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// While the track info dialog is showing or a fetch is pending, 0 is passed
				// instead of one day.
				loadPlaylist(showingTrackInfo || startTask ? 0 : playlistTime);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio282887/playlist_768762_703316_282887";
				expander = expander.fromResources
						(
								this,
								R.array.Audio282887_track_files,
								R.array.Audio282887_track_titles,
								R.array.Audio282887_track_descriptions,
								R.array.Audio282887_track_types
						);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the refresh action follows whether the tracks are expandable; after
			// recreation the saved flags are kept.
			if ( savedInstanceState == null )
			{
				needRefreshAction = Playlist.isExpandable
						(
								this,
								R.array.Audio282887_track_types,
								R.array.Audio282887_track_files
						);

				playlistExpandable = needRefreshAction;
			}

			if ( Audio282887_PlaylistManager.isExpanding(this) )
			{
				showRefreshAction();
			}
		}

		// This activity generates audio streams.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this,adContainer);

		// The rotation is read from the default display of the window manager.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
		{
			lastRotation = display.getRotation();
		}

		// -1 selects the theme's toolbar text color; onToolbarSwatchReady may later reapply the
		// colors with a swatch color.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return (true);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return (false);
	}

	/**
	 * The answer comes from the shared static checker.
	 */
	@Override
	protected boolean isParentReachable ()
	{
		return (parentReachability.isReachable(this, "material"));
	}

	/**
	 * Parent activity class names come from the activity_000_classes array.
	 */
	@Override
	public String [] getParentClassNamesArray ()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return (getString(R.string.Audio282887_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return ("Audio");
	}

	/**
	 * Handles the return from the write-settings screen. If access is now granted and the pending
	 * pair is complete, the request continues in handleStoragePermission; otherwise the pair is
	 * dropped. Other request codes go only to the superclass.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == WRITE_SETTINGS_REQUEST )
		{
			if ( canWriteSystemSettings() )
			{
				if ( pendingPermissionType != -1 && pendingTrackIndex != -1 )
				{
					handleStoragePermission(pendingPermissionType,pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A defaultColor of -1 leaves the controls' background alone. textColor goes to
	 * applyThemeColors, where -1 likewise falls back to the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady (int defaultColor, int textColor)
	{
		if ( defaultColor != -1 )
		{
			toolbarColor = defaultColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if ( controls != null )
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Set the toolbar text colors
		applyThemeColors(textColor);
	}

	/**
	 * Supplies the audio_main layout through the superclass's setContentView hook; onCreate looks
	 * up its views after super.onCreate.
	 */
	@Override
	protected void setContentView ()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Clean up.
     */
    @Override
    protected void onDestroy()
    {
        // The player binding was already released in onStop, so only the blinker, the fetch task
        // and the service reference remain to stop or drop.
        super.onDestroy();
        // Stopped so that no further tick touches currentTimeView after destruction.
        blinker.stop();

		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

        audioService = null;
	}

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    /**
     * Save any playlist data in progress.
     */
    @Override
    protected void onPause ()
    {
        super.onPause();

        // Saves the scroll row and playback state on every pause, so refreshPlaylistView can
        // return to that row.
        savePlaybackState();

        retainingInstance = false;
    }

	/**
	 * Marks that a configuration change is keeping this instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

    /**
     * Save instance state.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

		if ( pendingTrackItem != null ) savedInstanceState.putParcelable(GETTING_TRACK_INFO,pendingTrackItem);

		savedInstanceState.putString(LAST_BAD7_HTML,lastHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO,showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written, and onCreate's default of 0 applies.
		if ( showingTrackInfo && trackInfoView != null )
		{
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y,trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE,trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM,trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR,trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST,trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION,trackInfoDescription);

		// Save status of activity item.
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

 		savedInstanceState.putString(STATUS_TEXT,statusText);
   }

    /**
     * Binds to AudioService unless it is already bound or binding, then registers the three
     * receivers. Each receiver field is null-checked, so a second onStart without an onStop does
     * not register twice. The default play mode comes from PodcastPreferences first, and
     * updateSeekBar then syncs the controls with a service that is already attached.
     */
    @Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

        /*
         * Bind to the audio service.
         */
		if ( ! serviceBound && ! serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START",null,this,AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",0);
            bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
        }

		// Receives the service's state, position, now-playing text, track and error broadcasts;
		// AudioServiceReceiver filters them by playlist.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				registerReceiver(audioServiceReceiver,filter);
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				registerReceiver(setRingtoneReceiver,filter);
			}
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivatra.sdfawertasdafasd.Audio282887.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				registerReceiver(playlistManagerReceiver,filter);
			}
		}

        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync task, unbinds the player, unregisters the receivers, and collapses
     * the refresh action.
     */
    @Override
    protected void onStop ()
    {
        super.onStop();

		if ( playlistExpandable && ! Audio282887_PlaylistManager.isSaving(this) )
		{
			savePlaylistToFile();
		}

		// Stop cache synchronization task if still running.
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if ( serviceBound )
        {
            unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

        // Dropped so that setTrackTitle and updateSeekBar look these views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

		hideRefreshAction();
    }

    /**
     * Creates the two managed dialogs once; onPrepareDialog fills their contents each time they
     * show, using trackInfoView for the info dialog. Cancelling the progress dialog cancels a
     * running fetch and removes the dialog, so the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
		Dialog d = null;

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick (DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel (DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog dlg = new ProgressDialog(this);
				d = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener	(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				d = super.onCreateDialog(id);
				break;
		}

        return( d );
    }

	/**
	 * The share item is forced into the action bar when enabled and removed otherwise. The
	 * superclass then adds its own items to the inflated menu.
	 */
	@Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( showShareMenu )
		{
			MenuItem share = menu.findItem(R.id.share);
			if ( share != null )
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( share != null )
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Need to set this if we have an action.
		if ( needRefreshAction )
		{
			// Keeps the refresh item only when needRefreshAction is set, and replays a spin that
			// was requested before the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( refreshSpinning )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean created = super.onCreateOptionsMenu(inflater,menu,false);
		return(created);
	}

	/**
	 * The repeat items change the mode only when a playlist exists. The shuffle items change it
	 * but leave handled false, so the superclass also receives them. Refresh saves the scroll
	 * position before expanding the playlist again.
	 */
	@Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
		final Intent intent;

		int menuItemId = item.getItemId();

		boolean handled = false;

		switch ( menuItemId )
		{
            case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled = true;
				}
				break;
			}

			// The share text prefers the service's now-playing text (unless it is the no_track
			// text) plus a shareable uri, then describeTrack of the playlist's current item, and
			// finally the generic listening_to text with the app name.
			case R.id.share:
			{
				String trackTitle = "";
				if ( audioService != null && audioService.hasTrack() )
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ( nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)) )
					{
						trackTitle = getString(R.string.listening_to,nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.hasShareableUri() )
					{
						if ( trackTitle.length() > 0 )
						{
							trackTitle += " ";
						}
						trackTitle += audioItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					trackTitle = describeTrack(playlist.getCurrentItem());
				}

				// If trackTitle is still empty, use a generic title.
				if ( trackTitle.length() == 0 )
				{
					trackTitle = getString(R.string.listening_to,ColorUtils.getAppName(this,themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			}

			case R.id.stop:
			{
				if ( audioService != null )
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}

		// Call onOptionsItemSelected for any other MenuItem options.
		if ( ! handled )
		{
			handled = super.onOptionsItemSelected(item);
		}

		return( handled );
	}

	/**
	 * Fills the dialogs each time they are shown. Track info shows each section only when its text
	 * is non-empty. The progress dialog starts the fetch that later opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog (int id, final Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);

		TextView textView;
		View headingView;
		View lineView;

		switch ( id )
		{
			// Skipped when the view is missing or showingTrackInfo is clear.
			case DIALOG_TRACK_INFO:
				if ( showingTrackInfo && trackInfoView != null )
				{
					textView = ( TextView ) trackInfoView.findViewById(R.id.title_text);
					if ( textView != null )
					{
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = ( TextView ) trackInfoView.findViewById(R.id.artist_text);

					if ( trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if ( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if ( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
                    else
					{
                        if ( headingView != null )
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null )
                        {
                            lineView.setVisibility(View.GONE);
						}
                        if ( textView != null )
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = ( TextView ) trackInfoView.findViewById(R.id.album_text);

					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if ( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if ( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility(View.GONE);
						}
						if ( lineView != null )
						{
							lineView.setVisibility(View.GONE);
						}
						if ( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = ( TextView ) trackInfoView.findViewById(R.id.year_text);

					if ( trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if ( headingView != null )
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if ( lineView != null )
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if ( textView != null )
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if ( headingView != null )
						{
							headingView.setVisibility(View.GONE);
						}
						if ( lineView != null )
						{
							lineView.setVisibility(View.GONE);
						}
						if ( textView != null )
						{
							textView.setVisibility(View.GONE);
						}
					}

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = ( TextView ) trackInfoView.findViewById(R.id.shoutcast_text);

					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
                        if ( headingView != null )
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null )
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null )
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
					{
                        if ( headingView != null )
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null )
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( textView != null )
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = ( TextView ) trackInfoView.findViewById(R.id.description_text);

					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
                        if ( headingView != null )
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null )
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null )
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Runs only when a description exists; the scroll restore is posted so
                            // it happens after the dialog has laid out the description.
                            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run ()
                                    {
                                        scrollView.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
					}
					else
					{
                        if ( headingView != null )
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null )
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( textView != null )
                        {
                            textView.setVisibility(View.GONE);
                        }
					}
				}
				break;

			// Chooses the fetcher for the pending item. Live streams use MetadataFetchTask, but
			// only when isNewHtml finds the uri different from lastHtml; otherwise the dialog
			// opens at once with empty metadata. Asset items read their tags through
			// AssetInfoTask, and other items through RemoteInfoTask.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem playlistItem = pendingTrackItem;
				if ( playlistItem != null )
				{
					if ( playlistItem.type.isLiveStream() )
					{
						if ( isNewHtml(playlistItem.uri) )
						{
							pendingTrackItem = playlistItem;
							MetadataFetchTask.LoadCallback metadataListener = new MetadataFetchTask.LoadCallback()
							{
								@Override
								public void onResult (ShoutcastInfo shoutcastInfo)
								{
									showTrackInfo(playlistItem,shoutcastInfo);
								}

								@Override
								public void onError (String text, int code)
								{
									// For codes -3 and -1 the error text is stored in lastHtml,
									// which later isNewHtml checks compare against.
									if ( code == -3 || code == -1 )
									{
										lastHtml = text;
									}
								}
							};
							MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String []{ playlistItem.uri });
						}
						else
						{
							showTrackInfo(playlistItem,ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = playlistItem;

						// Shared by the asset and remote fetches. A null TrackInfo leaves artist,
						// album and year empty, which hides those sections.
						TrackInfoCallback infoListener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo (TrackInfo downloadedTrackInfo)
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = playlistItem.title;
								trackInfoShoutcast = "";
								trackInfoArtist = downloadedTrackInfo != null ? downloadedTrackInfo.artist : "";
								trackInfoAlbum = downloadedTrackInfo != null ? downloadedTrackInfo.album : "";
								trackInfoYear = downloadedTrackInfo != null ? downloadedTrackInfo.year : "";
								trackInfoDescription = playlistItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						if ( playlistItem.isAsset() )
						{
							// Asset files.
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetTask;

							try
							{
								String assetPath = playlistItem.uri;
								// Assets live under the playlist folder, or under the playlist key
								// when there is no playlist. For example, uri "t.mp3" in folder
								// "F" opens "F/t.mp3", and an empty folder leaves the uri as the
								// whole path.
								String folder = playlist != null ? playlist.folder : "Audio282887/playlist_768762_703316_282887";
								if ( folder != null && ! "".equals(folder) )
								{
									assetPath = folder + "/" + assetPath;
								}
								assetTask.execute(new AssetFileDescriptor []{ (getAssets().openFd(assetPath)) });
							}
							catch (IOException ioexc)
							{
								// An unreadable asset still opens the dialog, with only the title
								// and description, via showTrackInfo on the next loop iteration.
								ioexc.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if ( handler != null )
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run ()
										{
											showTrackInfo(playlistItem,null);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{playlistItem.uri});
						}
					}
				}
				else
				{
					// With no pending item, for example after a recreation without one, the
					// progress dialog is removed once onPrepareDialog has returned.
					if ( handler != null )
					{
						// Next frame:
						handler.post(new Runnable()
                        {
							@Override
							public final void run ()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
						});
					}
				}
				break;
		}
	}

    /**
     * Only for expandable playlists: it refreshes the ads and reads the manager's stored status.
     * EXPANDED triggers a new expansion and SAVED a load with a one-day maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

		if ( playlistExpandable )
		{
			AdHelper.refreshAds();

			PlaylistStatus status = Audio282887_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist(86400000L);
			}
		}
   }

	/**
	 * Acts on the first result only, and for the three sound codes uses the pendingTrackIndex
	 * saved when the request began. The pending pair is cleared for every code, whether granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult (int code, String [] permissions, int [] results)
	{
		switch ( code )
		{
			case RINGTONE_REQUEST:
				if ( results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSystemSound(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_REQUEST:
				if ( results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSystemSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_REQUEST:
				if ( results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSystemSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(code, permissions, results);
				break;
        }

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens, so changes made with the toolbar buttons show up here; an unmatched repeat mode
	 * checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem subMenuItem;

		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if ( subMenuItem != null )
		{
			SubMenu shuffleMenu = subMenuItem.getSubMenu();
			if ( shuffleMenu != null )
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem submenuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( submenuItem != null )
				{
					submenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if ( subMenuItem != null )
		{
			SubMenu repeatMenu = subMenuItem.getSubMenu();
			if ( repeatMenu != null )
			{
				MenuItem submenuItem = null;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int val = -1;

				switch (repeatMode)
				{
					case OFF:
						val = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						val = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						val = R.id.repeat_mode_all;
						break;

					default:
						val = R.id.repeat_mode_off;
						break;
				}
				submenuItem = repeatMenu.findItem(val);
				if ( submenuItem != null )
				{
					submenuItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Group ids for context-menu entries, matched by onContextItemSelected's switch. All are
	 * non-zero, so an entry in group 0, the Menu.NONE group, never matches and goes to the
	 * superclass.
	 */
	private static final class ContextMenuGroups
	{
		static final int GROUP_RINGTONE_SETTING = 1;
		static final int GROUP_NOTIFICATION_SETTING = 2;
		static final int GROUP_ALARM_SETTING = 3;
		static final int GROUP_SHARE = 4;
		static final int GROUP_INFO = 6;
		static final int GROUP_CACHE_PLAY = 11;
		static final int GROUP_CACHE_DOWNLOAD = 12;
		static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
		static final int GROUP_TRACK_PLAY = 14;
		static final int GROUP_TRACK_RESUME = 15;
		static final int GROUP_TRACK_PAUSE = 16;
		static final int GROUP_TRACK_STOP = 17;
		static final int GROUP_TRACK_RESET = 18;
		static final int GROUP_CACHE_DELETE_LOCAL_FILE = 19;

		private ContextMenuGroups () {}
	}

	// Static constants:

	// Keys for SharedPreferences
	public static final String LIST_INDEX = "listIndex";
	/**
	 * These keys live in this activity's own preferences, written by savePlaybackState.
	 */
	public static final String PLAYER_STATE_KEY = "playerState";
	public static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Instance-state keys for the track info dialog and its fetch, written in onSaveInstanceState
	 * and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO  = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Instance-state keys for the refresh action flags.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Preference file that holds the shuffle and repeat mode names.
	 */
	static final String PREFERENCE_DOMAIN = "com.mivatra.sdfawertasdafasd.AudioActivity";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// Codes for permissions requests.
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Activity request code for the write-settings screen, distinct from the three sound codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Instance State constants:

	private static final String STATUS_TEXT = "StatusText";
	/**
	 * The last text passed to setTrackTitle.
	 */
	private String statusText;

	/**
	 * The display rotation read in onCreate.
	 */
	private int lastRotation = -1;
}
