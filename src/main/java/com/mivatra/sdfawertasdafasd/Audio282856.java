/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, next, previous, shuffle and repeat to a bound AudioService. The
 * service's broadcasts come back into the seek bar, the time labels and the play/pause buttons.
 * Playlists either come straight from resource arrays or from a PlaylistManager service that
 * loads, expands and saves a JSON file and answers by broadcast; the activity then hands the new
 * list to the player service. Shuffle and repeat modes persist in a shared preferences file and
 * are applied to both the local and the service playlist. A track context menu can set a track as
 * a ringtone, notification or alarm sound after the write-settings and storage permission steps,
 * share it, or fetch its metadata in a background task whose result fills a track-info dialog.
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
import java.lang.ref.WeakReference;

/**
 * The activity is itself the adapter's click and context-menu listener, so refreshPlaylistAdapter
 * passes this for both. Clicks on the music-control buttons also come back to onClick.
 */
public class Audio282856 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * key.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * Receives tag results from AssetInfoTask or RemoteInfoTask and turns them into an
     * AudioInfoRunnable posted to the activity's handler. Holding the activity weakly means a
     * finished task does not keep a destroyed activity in memory; a cleared reference drops the
     * result.
     */
    private static class AudioInfoCallback implements TrackInfoCallback
    {
        private WeakReference<Audio282856> weakActivity;
        private AudioItem item;

        public AudioInfoCallback(Audio282856 activity, AudioItem item)
        {
            this.weakActivity = new WeakReference<Audio282856>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo result)
        {
            final Audio282856 activity = weakActivity.get();

            if( activity != null )
            {
                // The tags carry no error text: only a null result is a failure.
                final String error = "";

                // Clearing these first marks the fetch as finished. The progress dialog's cancel
                // listener then finds no task to cancel, and onSaveInstanceState no longer saves
                // the item as in progress.
                activity.trackInfoTask = null;
                activity.pendingItem = null;
                AudioInfoRunnable runnable;
                // A null result falls back to the two-argument runnable. Its empty album, artist
                // and year strings make onPrepareDialog hide those rows while title and
                // description still show.
                if( result == null || error.length() > 0 )
                {
                    runnable = new AudioInfoRunnable(activity, item);
                }
                else
                {
                    runnable = new AudioInfoRunnable(activity, item, result.album, result.artist, result.year);
                }
                // Posting moves the dialog changes onto the handler's thread, the main thread on
                // which the activity and its handler were created.
                if( activity.handler != null )
                {
                    activity.handler.post(runnable);
                }
            }
        }
    }

    /**
     * Callback for a MetadataFetchTask on a live stream. A result goes to showTrackInfo. An error
     * with code -3 or -1 only records its text in lastBadHtml; isNewStatus later compares that
     * text with a stream's uri before starting another fetch.
     */
    private static class AudioItemCallback implements MetadataFetchTask.LoadCallback
    {
        private WeakReference<Audio282856> weakActivity;
        private AudioItem item;

        public AudioItemCallback(Audio282856 activity, AudioItem item)
        {
            this.weakActivity = new WeakReference<Audio282856>(activity);
            this.item = item;
        }

        @Override
        public void onResult(ShoutcastInfo result)
        {
            final Audio282856 activity = weakActivity.get();
            if( activity != null )
            {
                activity.showTrackInfo(item, result);
            }
        }

        @Override
        public void onError(String text, int code)
        {
            final Audio282856 activity = weakActivity.get();
            if( activity != null && ( code == -3 || code == -1 ) )
            {
                activity.lastBadHtml = text;
            }
        }
    }

	/**
	 * The fetch currently running, or null. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and cleared by each callback path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written from the fetch callback and read on the main thread, hence volatile. It is saved and
	 * restored under the "LastBad7Html" bundle key.
	 */
	volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides whether playlists are loaded, saved and re-expanded in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both a playlist and the service exist.
     * onServiceConnected and refreshPlaylistAdapter check it and clear it.
     */
    private boolean playlistPending;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Text shown in the track-info dialog; onPrepareDialog hides any section whose string is null
     * or empty. All six strings survive recreation through the saved instance state.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;

	private boolean blinkOn = false;
    private boolean retainingInstance;

	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when
     * needRefresh is false; while it is null, startRefreshAnimation falls back to setting
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
	/**
	 * startProgressWhenReady defers the spinner until the menu exists, and needRefresh decides
	 * whether the refresh item is kept in the menu at all. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;

    /**
     * The track whose info is being fetched. It is set before showDialog(3) because
     * onPrepareDialog reads it to choose and start the fetch, and it is saved while a fetch is
     * running.
     */
    AudioItem pendingItem;
    private Playlist playlist;
    private CacheSession cacheHandle;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether a stopped player may blank the title.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * -1 means not yet looked up; onCreate replaces it with the app-name resource id used in share
     * text.
     */
    int defaultLabelRes = -1;
    /**
     * Both are -1 when no sound request is in progress. pendingSoundType actually holds the track
     * position passed from the context menu, and setAsSound later reads it as its position
     * argument.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
    boolean showingTrackInfo;
    /**
     * Starting values until applyThemeColors replaces them. themeColor tints the active controls,
     * and tintColor tints the shuffle and repeat indicators in their off state.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until the unbind in onStop.
	 * serviceBindRequested lets onStart skip binding while a bind is already pending, including
	 * one issued by playTrackAt.
	 */
	private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

	/**
	 * Each flag gates both the entry added in onCreateTrackContextMenu and its handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; otherwise the share
     * item is removed.
     */
    private boolean shareInMenu = true;

    private AudioService audioService;

	/**
	 * Created with the activity on the main thread, so posted runnables touch views and dialogs
	 * there.
	 */
	private final Handler handler = new Handler();
    private int displayRotation = -1;

	/**
	 * Bound in onStart and in playTrackAt, and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the running service object through serviceReference. The
			// AudioService obtained here is used directly for every later call.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // The seek bar is drawn as soon as the service is known, and a paused player restarts
            // the blinking time label.
            updateSeekBar();
            if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                if( progressBlinker != null )
                {
                    progressBlinker.start();
                }
            }

            // There are three cases. If the service has no list, it takes ours without autoplay.
            // If both lists are the same, the activity switches to the service's instance, so
            // current index and state live in one object. Otherwise the service keeps playing its
            // own list untouched.
            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // Service has no playlist, so give it one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if( playlist.isSameAs(servicePlaylist) )
                {
                    // Use the service's copy of the playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if( playlistPending )
                {
                    playTrackAt(0);
                    playlistPending = false;
                }
            }

            // The indicators read the stored preferences, not the service, so they match the saved
            // modes after every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
            serviceBound = false;
		}
	};

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheRefreshTask cacheTask;

    /**
     * On connect it queues loading of the "Audio282856_cache.dat" cache file; a disconnect also
     * drops cacheHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.queueLoad("Audio282856_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

	/**
	 * Each tick flips the current-time label between visible and invisible. The blinker is started
	 * when the player pauses, and is stopped with the label forced visible on Stopped, Preparing
	 * and Playing.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
	    @Override
	    public final void run()
	    {
	        if( currentTimeView != null )
	        {
	            if( blinkOn )
	            {
	                currentTimeView.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	            	currentTimeView.setVisibility(View.INVISIBLE);
	            }
	            // This is a plain negation, so the next tick shows what this tick hid.
	            blinkOn = !blinkOn ? true : false;
	        }
	    }
	});

    /**
     * A primaryColor of -1 means the active color is derived from the toolbar theme's primary text
     * color; when no toolbar theme is set, the previous themeColor is kept. tintColor then becomes
     * the theme's secondary text color computed from themeColor. Example: onCreate passes -1, and
     * a later swatch from onToolbarSwatchReady replaces both colors.
     */
    private void applyThemeColors(int primaryColor)
    {
        if( primaryColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if( toolbarTheme != 0 )
            {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = primaryColor;
        }

        tintColor = themeColor;
        // The theme is looked up again because the first lookup exists only inside the branch
        // above.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if( toolbarTheme != 0 )
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Any of these views may be absent from the layout, so each is null-checked. SRC_IN
        // replaces an icon's color while keeping its shape.
        ImageView play = (ImageView)findViewById(R.id.play);
        if( play != null )
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if( pause != null )
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView)findViewById(R.id.track_title);
        if( track != null )
        {
            track.setTextColor(themeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if( time != null )
        {
            time.setTextColor(themeColor);
        }
        ImageView previous = (ImageView)findViewById(R.id.prev);
        if( previous != null )
        {
            previous.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if( next != null )
        {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the muted tintColor. updateShuffleIndicator and
        // updateRepeatIndicator switch them to themeColor when their mode is active.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if( shuffle != null )
        {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeat != null )
        {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if( total != null )
        {
            total.setTextColor(themeColor);
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrackAt, which
     * starts playback through the service.
     */
    @Override
    public final void onTrackSelected(int position)
    {
    	if( position >= 0 )
    	{
    		playTrackAt(position);
    		getEventName();
    		getActivityTitleForAnalytics();
    	}
    }

	/**
	 * The group id of each entry names the action, and the item id carries the track position that
	 * onContextItemSelected decodes. An invalid position adds nothing. A null item still gets the
	 * sound and share entries but no track-info entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if( playlist != null && playlist.isValidIndex(position) )
		{
			AudioItem item = playlist.getItem(position);
			if( item != null )
			{
				menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if( ringtoneMenuEnabled && hasTelephony() )
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if( notificationMenuEnabled )
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if( alarmMenuEnabled )
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if( shareMenuEnabled )
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF.
     * Enum.valueOf either returns a constant or throws IllegalArgumentException for a stored name
     * that matches none, so the fallback chain below runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if( prefs != null )
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if( mode == null )
        {
            if( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio282856_activity_title);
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
     * Reads PLAYLIST_MODE from the same preferences file, defaulting to SEQUENTIAL. As in
     * getRepeatMode, an unknown stored name throws from valueOf, and the playlist or service
     * fallback is reached only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if( prefs != null )
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if( mode == null )
        {
            if( playlist != null )
            {
                mode = playlist.shuffleMode;
            }
            else if( audioService != null )
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns false for null or for a string equal to lastBadHtml. onPrepareDialog uses it to skip
     * a metadata fetch whose uri matches the recorded error text and to show empty stream info
     * instead.
     */
    private boolean isNewStatus(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Asks the PlaylistManager service to read the saved playlist JSON, passing maxAgeMillis
	 * through for the manager to judge the file's age. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
    {
        Intent service = new Intent("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.LOAD", null, this, Audio282856_PlaylistManager.class);
        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282856_playlist.json");

        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

	/**
	 * A titleTextColor other than -1 becomes the background of the music controls bar. swatchRgb
	 * goes to applyThemeColors, where -1 again means the toolbar theme supplies the colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int swatchRgb)
	{
		if( titleTextColor != -1 )
		{
            toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if( musicControls != null )
			{
                musicControls.setBackgroundColor(toolbarColor);
			}
		}
        applyThemeColors(swatchRgb);
	}

	/**
	 * Overrides the base hook without calling super, so nothing runs when the user leaves the
	 * activity this way.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * This is the gate for most service-driven UI updates. It is false when the service is
	 * unknown, when there is no playlist, or when the service is playing a different list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	/**
	 * Registered in onStart and unregistered in onStop. Broadcasts are ignored unless the service
	 * is playing this activity's playlist, so playback of another list does not move this seek bar
	 * or change this title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( isPlayingCurrentPlaylist() )
			{
				if( "com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action) )
				{
					String stateString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

					// valueOf throws if the STATE extra is missing or names no PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch( state )
					{
						// Stopped resets the bar and the time to zero and shows the play button.
						// It blanks the title unless the title is already the no_track text.
						case Stopped:
                            // onStop drops the cached seek bar, so it is looked up again here.
                            if( seekBar == null )
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
							if( seekBar != null )
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if( progressBlinker != null && currentTimeView != null )
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

                            if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            {
                                setTrackTitle("");
                            }
							break;

						// Preparing shows the service's now-playing text and the pause button
						// while the position is still zero.
						case Preparing:
                            if( audioService != null )
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
							updatePlayPauseButtons(true);

                            if( progressBlinker != null && currentTimeView != null )
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

						// updateSeekBar sets the new duration and schedules progressUpdater while
						// the service reports playing.
						case Playing:
                            updateSeekBar();

							updatePlayPauseButtons(true);

                            if( progressBlinker != null && currentTimeView != null )
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

							break;

						// Paused keeps the last position and makes the time label blink.
						case Paused:
							updatePlayPauseButtons(false);
							if( progressBlinker != null )
							{
								progressBlinker.start();
							}
							break;

						default:
							break;
					}

					// Every row is redrawn so the adapter can show the new state on the current
					// track.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if( "com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action) )
				{
					// Only an already cached seek bar is updated; no lookup happens here, so this
					// does nothing until something has cached the bar.
					if( seekBar != null )
					{
						int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if( "com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
					// An empty text becomes the no_track string. A non-empty text that arrives
					// while the service is stopped is replaced by an empty title, unless the title
					// currently shows no_track.
					String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					if( text == null || text.length() == 0 )
					{
						text = getString(R.string.no_track);
					}
					else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
					{
						// If player is stopped and the title doesn't have extra information, stop updating it
						if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
                else if( "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action) )
                {
                    String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if( errorMessage != null )
                    {
                        setTrackTitle(errorMessage);
                    }
                }
			}
		}
	}

    /**
     * Walks the playlist in the background and brings the cache service's per-item records in line
     * with the files and the player. It clears the downloaded flag when a file is gone or storage
     * is unavailable, and starts queued downloads when auto-download is on. It marks the service's
     * current item as playing, streaming or paused and sets other items still marked playing to
     * stopped. onPostExecute redraws the list only if a record changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio282856 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needUpdate = false;

            if( activity.playlist != null && activity.audioCacheService != null )
            {
                // When cache storage is unavailable, keepDownloading is false and every downloaded
                // flag met in the loop is cleared.
                boolean keepDownloading = CacheSettings.isStorageAvailable();
                boolean autoDownloading = CacheSettings.isAutoDownloadEnabled();

                if( activity.audioService != null )
                {
                    // playingCurrentList decides whether the service's playback state may be
                    // written to items of this list.
                    boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared with AudioItem.empty()
                    // rather than the service's item, so none counts as current.
                    AudioItem currentItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for( int i = 0; i < playlistCount; i++ )
                    {
                        if( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if( item != null )
                        {
                            String url = item.uri;
                            // True only for the item the service is currently playing, when it
                            // plays this list.
                            boolean currentCached = item.isSameTrack(currentItem);
                            if( activity.audioCacheService.hasItem(url) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if( cacheItem.downloaded )
                                {
                                    if( !keepDownloading || activity.audioCacheService == null ||
                                            url == null || url.length() == 0 || !new File(activity.audioCacheService.getFilePath(url)).exists() )
                                    {
                                        // Clear the downloaded flag unless the cached file is kept and still exists
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A queued item starts downloading only if auto-download is
                                // enabled and the item is a downloadable file rather than a live
                                // stream.
                                if( autoDownloading && itemState == CacheItem.CacheState.QUEUED )
                                {
                                    // Start download
                                    if( item.isDownloadable() && !item.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if( itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING )
                                {
                                    // An item still marked playing or streaming that is not the
                                    // service's current track of this list is set to STOPPED.
                                    if( !playingCurrentList || !currentCached )
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The current item's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the item's state unchanged.
                            if( playingCurrentList && currentCached )
                            {
                                // Update media item playback state in cache
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                }
                                else if( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Check that downloaded items still exist
                    int playlistCount = activity.playlist.size();
                    // Without a service no playback states are touched; only the downloaded files
                    // are rechecked.
                    for( int i = 0; i < playlistCount; i++ )
                    {
                        if( isCancelled() )
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if( item != null )
                        {
                            String url = item.uri;
                            if( activity.audioCacheService.hasItem(url) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if( cacheItem.downloaded )
                                {
                                    if( !keepDownloading || activity.audioCacheService == null ||
                                            url == null || url.length() == 0 || !new File(activity.audioCacheService.getFilePath(url)).exists() )
                                    {
                                        // Clear the downloaded flag unless the cached file is kept and still exists
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needUpdate = (Boolean)result;

            // A cancelled task never redraws, even if its loop completed.
            if( !isCancelled() && needUpdate && activity.playlistView != null )
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the player service, first carrying over the service's current track and
     * playback state so playback continues at the same item. If the service's list neither matches
     * the activity's playlist nor is the same list as newPlaylist, the service keeps its own list.
     * Callers assign playlist = newPlaylist just before calling, so the matches check compares
     * against the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.prepare();
                if( !servicePlaylist.matches(playlist) )
                {
                    if( !servicePlaylist.isSameAs(newPlaylist) )
                    {
                        return;
                    }
                    // The service's current index is kept only if the item there is still the
                    // service's current item; otherwise the item is searched in newPlaylist, first
                    // as an item and then by uri. Example: the service plays uri X, and the
                    // reloaded list holds X at index 2, so newPlaylist's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem playlistItem = audioService.getCurrentItem();
                        if( playlistItem != null )
                        {
                            index = newPlaylist.indexOf(playlistItem);
                            if( index == -1 )
                            {
                                index = newPlaylist.indexOfUri(playlistItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the lists match, so the new list reports the same
                // Playing, Paused or Stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A null service playlist skips the checks above, and the new list is handed over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	/**
	 * Handles the PlaylistManager's answers. A loaded or expanded list replaces the activity's
	 * playlist, gets the stored shuffle and repeat modes, and is pushed to the service. When no
	 * saved list could be loaded, the list is rebuilt by expanding. An expansion error only stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if( "com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
                // Computed before playlist is replaced. It is true when the service has no list or
                // is on the list being replaced, so the service should follow the new one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist rcvPlaylist = Audio282856_PlaylistManager.getCurrentPlaylist();

                if( rcvPlaylist != null )
                {
                    playlist = rcvPlaylist;
                    // The modes from the file are overridden by the user's stored preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back, which also makes it the manager's current
                    // playlist.
                    savePlaylist();

                    // When the service was on the old list or had none, it is switched to the new
                    // list with startIndex reset.
                    if( wasPlaying )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Start progress indicator animation
                    if( audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        if( progressBlinker != null )
                        {
                            progressBlinker.start();
                        }
                    }
                }
			}
			else if( "com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
                // No saved file could be used, so the resource arrays are expanded afresh;
                // PLAYLIST_EXPANDED or ERROR follows.
                expandPlaylist();
			}
			else if( "com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding. The spinner stops even
                // when no list arrived.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist rcvPlaylist = Audio282856_PlaylistManager.getCurrentPlaylist();

				if( rcvPlaylist != null )
				{
					playlist = rcvPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if( wasPlaying )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
				}

                stopRefreshAnimation();
			}
			else if( "com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if( "com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// A missing status is ignored; a present status must name a PlaylistStatus, or
				// valueOf throws.
				String status = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if( status == null )
                {
                    return;
                }
                PlaylistStatus lastStatus = PlaylistStatus.valueOf(status);
                switch( lastStatus )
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if( "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

    /**
     * Programmatic setProgress calls report fromUser as false and are ignored, so only drags seek.
     * The seek goes to the service only while it plays this list, but the time label follows the
     * drag either way.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            if( fromUser && audioService != null )
            {
                if( isPlayingCurrentPlaylist() )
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
    };

    /**
     * Polls the service position once a second. It reschedules itself on the seek bar only while
     * the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int position = audioService.getPosition();
					// -1 means the service has no position. ProgressBar clamps setProgress(-1) to
					// its minimum, and the label shows 0:00.
					if( position != -1 )
					{
						seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
                        setCurrentTime("0:00");
					}

					if( audioService.isPlaying() )
					{
						final int delay = 1000; // Repeat every 1 second
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

    /**
     * Used when the app may not modify system settings. After a confirm dialog it opens the system
     * write-settings screen. onActivityResult then checks the permission again and resumes through
     * requestSetSound with the saved pending values. Declining or cancelling the dialog clears
     * them.
     */
    private void requestWriteSettings(final int requestCode, int soundType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = soundType;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app itself; the result
                        // comes back to onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through, same action as unknown
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Final permission step before setAsSound. Here soundType carries the track position from the
     * context menu, and requestCode 1, 2 or 3 picks ringtone, notification or alarm. Without
     * storage permission it asks for it, after a rationale dialog if the user denied it before;
     * onRequestPermissionsResult then finishes with the pending values.
     */
    private void requestSetSound(final int requestCode, final int soundType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = soundType;

        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                // True if the user has previously denied permission
                // and hasn't checked the "don't ask me again" box
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // pendingRequestCode equals requestCode at this point, since it
                                // was stored above, so the result arrives with the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio282856.this, permissions, pendingRequestCode);

                                // Callback method onRequestPermissionsResult
                                // will handle the result
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through, same action as unknown
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
            {
                String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);

                // Callback method onRequestPermissionsResult
                // will handle the result
            }
        }
        else
        {
            // Permission already granted
            switch( requestCode )
            {
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared so that onActivityResult will not replay a request that has already
            // completed.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Completes a storage request from requestSetSound. Codes 1 to 3 map to the three
     * RingtoneManager types and use the position saved in pendingSoundType. A denial or an empty
     * result array does nothing. The pending values are cleared for every code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch( requestCode )
        {
            case 1:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Puts a playlist built from only the key, source, modes and owner class into the manager. It
     * then asks the service to fill that playlist from the four resource arrays and save it to the
     * JSON file. The spinner starts now and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282856_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio282856/playlist_768762_703316_282856";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio282856_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282856_track_files);
        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282856_track_titles);
        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282856_track_descriptions);
        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282856_track_types);
        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282856_playlist.json");
        service.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        startRefreshAnimation();
    }

    /**
     * The current index is set before the list goes to the service, so the highlighted row and the
     * service agree. The item comes from the adapter, and nothing starts when it is null or the
     * service is not yet connected. Playback starts through a play intent carrying the index.
     */
    private void playTrackAt(int position)
    {
        if( playlist != null )
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if( item != null && audioService != null )
        {
            // Pass the playlist to the music service so it can autoplay and autoadvance
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached view makes the next updateSeekBar rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;

            // If the service is still unbound, binding with the start intent lets
            // onServiceConnected redraw the seek bar once the service arrives.
            if( !serviceBound )
            {
                serviceBindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards swaps the playlist into it. It then
     * scrolls to the row that savePlaylistPosition stored under "listIndex", or to row 0 when none
     * was stored.
     */
    private void refreshPlaylistAdapter()
    {
    	if( playlistView != null )
    	{
    		if( playlistView.getAdapter() == null )
    		{
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282856);
                playlistView.setAdapter(adapter);
    		}
    		else
    		{
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if( adapter != null )
                {
                    adapter.setPlaylist(playlist);
                }
    		}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if( settings != null )
			{
				int lastIndex = settings.getInt("listIndex", 0);
                if( layoutManager != null )
                {
                    layoutManager.scrollToPosition(lastIndex);
                }
			}

            if( playlistPending )
            {
                if( playlist != null && audioService != null )
                {
                    boolean preparing = audioService.isStopped();
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // A pending start plays the first track only if the service is stopped, or
                    // is paused on a different list.
                    if( preparing || (audioService.isPaused() && !sameList) )
                    {
                        playTrackAt(0);
                    }
                    // Cleared even when nothing was started, so the pending start is tried only
                    // once with a service present.
                    playlistPending = false;
                }
            }
    	}
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list, so playback of another list still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
		boolean showPause = false;
		if( playing && isPlayingCurrentPlaylist() )
		{
			showPause = true;
		}

        if( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if( playButton != null )
		{
			if( showPause )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if( pauseButton != null )
		{
			if( showPause )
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
	 * Looks the bar up again on every call and enables it only while the service plays this list.
	 * It copies duration, position and title from the service; while the service is playing it
	 * schedules progressUpdater, which keeps the bar moving from then on.
	 */
	private void updateSeekBar()
	{
        seekBar = (SeekBar)findViewById(R.id.seekbar);

		if( seekBar != null )
		{
			if( audioService != null && isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled(true);

				// Update seekbar and time display
				if( audioService.hasTrack() )
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when the title view was
					// dropped, by playTrackAt or by onStop.
					if( trackTitleView == null )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if( position != -1 )
					{
						seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
                        setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if( duration != -1 )
					{
                        setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
                        setTotalTime("0:00");
					}

					if( audioService.isPlaying() )
					{
						final int delay = 1000; // Repeat every 1 second
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is attached only on this path, after the bar has been enabled for
				// this list.
				seekBar.setOnSeekBarChangeListener(seekBarListener);

				// Update play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
            }
			else
			{
				seekBar.setEnabled(false);
			}
        }
	}

	/**
	 * position is a playlist index and type a RingtoneManager type. The request is refused when
	 * external storage is not mounted, when the item is a live stream, or when a ringtone is
	 * requested on a device without telephony. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsSound(int position, int type)
	{
		boolean externalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if( externalStorage )
		{
			if( playlist != null )
			{
				AudioItem item = null;
                if( playlist.isValidIndex(position) )
                {
                    item = playlist.getItem(position);
                }

				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						String typeName = getSoundTypeName(type);
						String msg = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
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
			String typeName = getSoundTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Accepts only the three RingtoneManager types; any other type throws
	 * IllegalArgumentException. setAsSound is called only with those three, from requestSetSound
	 * and onRequestPermissionsResult.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName;
		switch( type )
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
		return typeName;
	}

	/**
	 * Expands the refresh item's action view to act as the spinner. Before the options menu exists
	 * it only records startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the
	 * item is found.
	 */
	private void startRefreshAnimation()
	{
		if( refreshItem != null )
		{
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start a stale spinner.
	 */
	void stopRefreshAnimation()
	{
		if( refreshItem != null )
		{
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Otherwise any phone type other than
	 * NONE counts, so a device without a radio reports false.
	 */
	private boolean hasTelephony()
	{
		boolean hasPhone = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( tm != null )
		{
			if( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			{
			    hasPhone = true;
			}
		}
		else
		{
			hasPhone = true;
		}
		return hasPhone;
	}

	/**
	 * Before API 23 there is no per-app switch to check, so this reports true; from API 23 on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if( android.os.Build.VERSION.SDK_INT >= 23 )
        {
            if( !Settings.System.canWrite(this) )
            {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, together with the playlist's playback state and current index.
     * refreshPlaylistAdapter reads the row back. commit writes synchronously, so the values are
     * stored before the method returns.
     */
    private void savePlaylistPosition()
    {
    	if( layoutManager != null )
    	{
    		int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if( firstPosition == -1 )
            {
                // If not found, then stick with top of list
                firstPosition = 0;
            }

	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if( settings != null )
	        {
	        	SharedPreferences.Editor editor = settings.edit();
	        	if( editor != null )
	        	{
	        		editor.putInt("listIndex", firstPosition);

		        	if( playlist != null )
		        	{
		        		editor.putString("playerState", playlist.playbackState.name());
		        		editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}

	        		editor.commit();
	        	}
	        }
    	}
    }

    /**
     * The manager saves the list held in its static current playlist, so that playlist is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.action.SAVE", null, this, Audio282856_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282856_playlist.json");
        Audio282856_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated first, so the text is kept even when the view is absent.
     */
    private void setTrackTitle(String trackTitle)
    {
    	statusText = trackTitle;

    	if( trackTitleView == null )
    	{
            trackTitleView = (TextView)findViewById(R.id.track_title);
    	}

    	if( trackTitleView != null )
    	{
    		trackTitleView.setText(trackTitle);
    	}
    }

	private void setCurrentTime(String time)
	{
		if( currentTimeView == null )
		{
            currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if( currentTimeView != null )
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if( totalTimeView == null )
		{
            totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if( totalTimeView != null )
		{
			totalTimeView.setText(time);
		}
	}

    /**
     * Posted to the handler to swap the progress dialog (3) for the track-info dialog (2). It
     * copies the item's title and description and the given tags into the activity's fields, which
     * onPrepareDialog then renders. The stream status is cleared because this path serves files.
     */
    protected static class AudioInfoRunnable implements Runnable
    {
        WeakReference<Audio282856> weakActivity;
        AudioItem item;
        String album;
        String artist;
        String year;

        public AudioInfoRunnable(Audio282856 activity, AudioItem item)
        {
            this(activity, item, "", "", "");
        }

        public AudioInfoRunnable(Audio282856 activity, AudioItem item, String album, String artist, String year)
        {
            this.weakActivity = new WeakReference<Audio282856>(activity);
            this.item = item;
            this.album = album;
            this.artist = artist;
            this.year = year;
        }

        @Override
        public void run()
        {
            Audio282856 activity = weakActivity.get();
            if( activity != null && item != null )
            {
                activity.removeDialog(3);
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = artist;
                activity.trackInfoAlbum = album;
                activity.trackInfoYear = year;
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // The scroll position starts at the top for a freshly fetched item.
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
    }

    /**
     * Posted when dialog 3 opens with no pending item; it closes the progress dialog and shows an
     * error toast.
     */
    protected static class TrackInfoErrorRunnable implements Runnable
    {
        WeakReference<Audio282856> weakActivity;

        public TrackInfoErrorRunnable(Audio282856 activity)
        {
            this.weakActivity = new WeakReference<Audio282856>(activity);
        }

        @Override
        public void run()
        {
            Audio282856 activity = weakActivity.get();
            if( activity != null )
            {
                activity.removeDialog(3);
                // Nothing to get track info for
                activity.showToast(activity.getString(R.string.error_could_not_get_selected_item));
            }
        }
    }

    /**
     * Formats stream metadata for the track-info dialog. With usable info, two line separators and
     * the current song are appended to the title. Example: title "Radio" and song "News" give
     * "Radio", a blank line, then "News". The status block lists online state, listeners, peak,
     * maximum and bitrate. Artist, album and year are cleared on every path.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // The empty value is compared by reference, so only the exact ShoutcastInfo.empty()
        // instance counts as having no info.
        if( info != null && info != ShoutcastInfo.empty() )
        {
            String newLine = System.getProperty("line.separator");
            if( info.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            String status;
            // Any nonzero status reads as online.
            if( info.status != 0 )
            {
                status = getString(R.string.metadata_status_online);
            }
            else
            {
                status = getString(R.string.metadata_status_offline);
            }
            status += newLine +
                       getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                       newLine +
                       getString(R.string.metadata_peak_listeners, info.peakListeners) +
                       newLine +
                       getString(R.string.metadata_max_listeners, info.maxListeners) +
                       newLine +
                       getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status;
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
    }

    // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
    // trackInfo fields.
    void refreshTrackInfoViews()
    {
    }

    void dismissLoadingState()
    {
    }

    /**
     * Called with a stream's metadata or ShoutcastInfo.empty(). It marks the fetch as done, then,
     * on the handler, swaps the progress dialog for the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        // Remove dialog and show track info on handler thread
        if( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	/**
	 * One Toast is reused, so a new message replaces the text of a toast still showing instead of
	 * queueing behind it. Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if( text != null && text.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if( toast != null )
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument.
     * cancelListener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and stores the
     * mode under REPEAT_MODE, the key getRepeatMode reads. A null or empty message shows no toast,
     * which is how the options-menu choices call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }
        if( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the muted tintColor. ALL_TRACKS shows the plain icon and
     * ONE_TRACK the repeat-one icon, both in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if( icon != null )
        {
            switch( repeatMode )
            {
                case OFF:
                     icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                     icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                     break;

                case ALL_TRACKS:
                     icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                     // The SRC_IN filter on the next line replaces this one, so the icon ends up
                     // in themeColor.
                     icon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                     icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                     break;

                case ONE_TRACK:
                     icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                     icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                     break;

                default:
                     icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                     icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                     break;
            }
        }
    }

    /**
     * Shuffling reorders the local list at once. The service's list is reshuffled only when
     * hasSameOrder says it differs from this one, or when there is no local list; otherwise only
     * its mode changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local list is shuffled on every switch to SHUFFLE, so each press reorders it again.
        if( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        if( audioService != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                servicePlaylist.shuffleMode = shuffleMode;
                if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                {
                    if( playlist != null )
                    {
                        if( !servicePlaylist.hasSameOrder(playlist) )
                        {
                            servicePlaylist.shuffle();
                        }
                    }
                    else
                    {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to themeColor and keeps whatever drawable is already set.
     * SEQUENTIAL and any other mode reset the icon and use tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffle != null )
        {
            switch( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	/**
	 * Dispatches the music-control buttons by view id; a null view does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if( v != null )
		{
			int id = v.getId();
			if( id == R.id.play )
			{
				if( audioService != null )
				{
                    // Play hands the activity's list to the service and starts at the playlist's
                    // current index, or at 0 without a playlist. PLAYER_TYPE 0 matches the value
                    // used when binding in onStart.
                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if( playlist != null )
                    {
                        index = playlist.getCurrentIndex();
                    }
					startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
					startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
				}
			}
			else if( id == R.id.pause )
			{
				if( audioService != null )
				{
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if( id == R.id.stop )
			{
				if( audioService != null )
				{
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
            else if( id == R.id.prev )
            {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local index moves and the rows are redrawn, without starting
                // playback.
                if( isPlayingCurrentPlaylist() )
                {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			else if( id == R.id.next )
			{
				if( isPlayingCurrentPlaylist() )
				{
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
                else if( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
            else if( id == R.id.indicator_shuffle )
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if( id == R.id.indicator_repeat )
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per press.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch( repeatMode )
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

                    default:
                        break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        boolean handled = false;
		// The context menu built in onCreateTrackContextMenu stores the track position as the item id and
		// the action as the group id, so this is a playlist position, not a menu resource id. A
		// value of -1 skips every action and leaves the item to the base class.
		final int position = item.getItemId();
		if( position != -1 )
		{
			// Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 download or
			// play the row. Any other group leaves handled false, so super receives the item.
			switch( item.getGroupId() )
			{
				case 1: // Ringtone
					if( ringtoneMenuEnabled )
					{
						// Without write-settings access the request first goes through
						// requestWriteSettings. Both paths pass the position as the second
						// argument, and it ends up as setAsSound's position.
						if( canWriteSettings() )
						{
							requestSetSound(1, position);
						}
						else
						{
                            requestWriteSettings(1, position);
						}
					}
					handled = true;
					break;

				case 2: // Notification sound
					if( notificationMenuEnabled )
					{
						if( canWriteSettings() )
                        {
                            requestSetSound(2, position);
                        }
                        else
						{
                            requestWriteSettings(2, position);
						}
                    }
                    handled = true;
                    break;

                case 3: // Alarm sound
					if( alarmMenuEnabled )
					{
                        if( canWriteSettings() )
                        {
                            requestSetSound(3, position);
                        }
						else
						{
							requestWriteSettings(3, position);
						}
					}
					handled = true;
					break;

				case 4: // Share
					if( shareMenuEnabled )
					{
						// text stays null when the playlist or the item is missing, so no share
						// intent is sent after the error toast.
						String text = null;
						if( playlist != null )
						{
							AudioItem item2 = playlist.getItem(position);
							if( item2 != null )
							{
								text = buildNowPlayingText(item2);
								if( text.length() == 0 )
								{
									text = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultLabelRes));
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

						Intent i = null;
						if( text != null )
						{
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						}

						if( i != null )
						{
							startActivity(i);
						}
					}
                    handled = true;
                    break;

                case 6: // Track info
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if( item2 != null )
                        {
                            boolean isRemoteUrl = item2.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the fetch.
                            this.pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11: // Download and play
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem(position);
                        // Only downloadable items that are not streams qualify. The bound cache
                        // service is used directly when connected; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts it.
                        if( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.download(item2.uri, false, true);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                                service.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(service);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download without playing
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem(position);
                        // Same as group 11, but with autoplay false.
                        if( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.download(item2.uri, false, false);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                                service.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it the item is consumed
                    // with no effect.
                    if( playlist != null && audioCacheService != null )
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if( item2 != null )
                        {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;

                case 19: // Delete file
                    if( playlist != null )
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if( item2 != null )
                        {
                            // Deletes through the bound service or, when it is unbound, through a
                            // DELETE intent.
                            if( audioCacheService != null )
                            {
                                audioCacheService.deleteCachedFile(item2.uri);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                                startService(service);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 14: // Play track
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15: // Play downloaded track
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16: // Pause
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; for any other row the item is consumed with no effect.
                    if( audioService != null && playlist != null )
                    {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if( samePlaylist && playlist.isCurrentIndex(position) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    if( audioService != null && playlist != null )
                    {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if( samePlaylist && playlist.isCurrentIndex(position) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;

                case 18: // Reset play location
                    // Resets the saved progress for the row's uri; for the service's current track
                    // it also seeks to 0. The list redraws only if something was reset.
                    if( audioService != null && playlist != null )
                    {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean refresh = false;
                        if( samePlaylist && playlist.isCurrentIndex(position) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if( audioCacheService != null )
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if( audioCacheService != null )
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if( refresh )
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
            }
		}
        if( !handled )
        {
            handled = super.onContextItemSelected(item);
        }

		return handled;
	}

	/**
	 * Builds share text from the title plus a parenthesised list of whichever of album, artist and
	 * year are non-empty, then appends the uri when the item reports a shareable one. Example:
	 * title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)". With no
	 * title the uri alone is used. The result is wrapped in the listening_to string even when
	 * empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if( item != null )
		{
			if( item.title != null && item.title.length() > 0 )
			{
                String album = item.album;
				String artist = item.artist;
                String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
				if( hasAlbum || hasArtist || hasYear )
				{
					text += item.title + " (";
					if( hasAlbum )
					{
						text += album;
						if( hasArtist )
						{
							text += ", " + artist;
						}
                        if( hasYear )
                        {
                            text += ", " + year;
                        }
					}
					else if( hasArtist )
					{
						text += artist;
                        if( hasYear )
                        {
                            text += ", " + year;
                        }
					}
                    else if( hasYear )
                    {
                        text += year;
                    }
					text += ")";
				}
				else
				{
					text += item.title;
				}

				if( item.hasShareableUri() )
				{
					if( text.length() > 0 )
						text += " ";
					text += item.uri;
				}
			}
			else if( item.uri != null && item.uri.length() > 0 )
			{
				// Item has no title, but has URL - use the URL
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Inflates the list menu, pins or drops share, and keeps the refresh item only when
	 * needRefresh is set. Keeping it also resolves refreshItem, which starts a spinner deferred by
	 * startRefreshAnimation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean superResult;

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if( shareInMenu )
		{
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		}
		else
		{
            menu.removeItem(R.id.share);
		}

        if( needRefresh )
        {
            refreshItem = menu.findItem(R.id.refresh);
            if( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		superResult = super.onCreateOptionsMenu(inflater, menu, false);

		return superResult;
	}

	/**
	 * The shuffle choices leave handled false, so super.onOptionsItemSelected also receives those
	 * ids. The repeat choices are handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		switch( itemId )
		{
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

			// Prefers the service's now-playing text unless it is the no_track placeholder, adding
			// the current item's shareable uri. Without a track it uses the playlist's current
			// item. The last fallback is the app name.
			case R.id.share:
			{
				String streamTitle = "";

				if( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					String defaultTitle = getString(R.string.no_track);
					if( title != null && title.length() > 0 && !title.equals(defaultTitle) )
					{
						streamTitle = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if( item2 != null && item2.hasShareableUri() )
					{
						if( streamTitle.length() > 0 )
						{
							streamTitle += " ";
						}
						streamTitle += item2.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem item2 = playlist.getCurrentItem();
					streamTitle = buildNowPlayingText(item2);
				}

				if( streamTitle.length() == 0 )
				{
					streamTitle = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultLabelRes));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, streamTitle);
				startActivity(i);
                handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;

			// The scroll position is saved first, so the reloaded list can return to the same row.
			case R.id.refresh:
				savePlaylistPosition();
                expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if( audioService != null )
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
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
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if( shuffleMenu != null )
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if( shuffleSubmenu != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(menuId);
                if( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if( repeatMenu != null )
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if( repeatSubmenu != null )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = 0;
                switch( repeatMode )
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    default:
                        // Repeat is off
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubmenu.findItem(menuId);
                if( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 copies the trackInfo fields into the inflated track-info view; each of the artist,
	 * album, year, stream and description sections shows only when its string is non-empty. Dialog
	 * 3 starts the fetch for pendingItem, choosing the task by item kind. When there is nothing to
	 * fetch, it posts an error runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if( id == 2 ) // Track info dialog
		{
			// trackInfoView comes from onCreateDialog; showingTrackInfo is false once the dialog
			// has been dismissed.
			if( showingTrackInfo && trackInfoView != null )
			{
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if( titleText != null )
					{
						if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
					        titleText.setText(getString(R.string.track_has_no_title));
						}
					}

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
                        if( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if( artistLine != null )
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if( artistText != null )
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
					}
					else
                    {
                        if( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if( artistLine != null )
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if( artistText != null )
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
                        if( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if( albumLine != null )
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if( albumText != null )
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
					}
					else
                    {
                        if( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if( albumLine != null )
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if( albumText != null )
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if( yearLine != null )
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if( yearText != null )
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if( yearLine != null )
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if( yearText != null )
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
                        if( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastText != null )
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
					}
					else
                    {
                        if( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if( shoutcastText != null )
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
                        if( descriptionTitle != null )
                        {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if( descriptionText != null )
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if( scrollView != null )
                            {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out.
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
                        if( descriptionTitle != null )
                        {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if( descriptionText != null )
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
				}
			}
		}
        else if( id == 3 ) // Getting track info
        {
            AudioItem item = pendingItem;
            if( item != null )
            {
                // Live streams use MetadataFetchTask, unless their uri equals the recorded error
                // text; in that case empty stream info is shown at once.
                if( item.type.isLiveStream() )
                {
                    if( isNewStatus(item.uri) )
                    {
                        pendingItem = item;
                        AudioItemCallback itemCallback = new AudioItemCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(itemCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    AudioInfoCallback callback = new AudioInfoCallback(this, item);
                    // Bundled assets are read through an AssetFileDescriptor under the playlist
                    // folder; other files go to RemoteInfoTask by uri.
                    if( item.isAsset() )
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String url = item.uri;
                            // Without a playlist the folder defaults to the same key the builders
                            // use. Example: folder "F" and uri "a.mp3" open asset "F/a.mp3"; an
                            // empty folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : "Audio282856/playlist_768762_703316_282856";
                            if( folder != null && !"".equals(folder) )
                            {
                                url = folder + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });
                        }
                        catch( IOException io )
                        {
                            // A missing asset still shows the dialog, with only the title and
                            // description.
                            io.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if( handler != null )
                            {
                                handler.post(new AudioInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else if( handler != null )
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
		}
	}

	/**
	 * Stops the blinker and cancels an unfinished fetch, interrupting it. The service reference is
	 * dropped; any binding was already released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		progressBlinker.stop();

		if( trackInfoTask != null )
		{
            trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

        pendingItem = null;
        audioService = null;
	}

	/**
	 * Dialog 2 inflates trackInfoView and keeps it in a field, so onPrepareDialog and
	 * onSaveInstanceState can reach its views; closing it by OK or by cancel clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Its cancel stops the fetch
	 * and removes the dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch( id )
		{
			case 2: // Track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
						)
						.create();
				break;
			}

            case 3: // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
		}

		return dialog;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
	 * is not used; access is checked again directly. On success the stored request resumes through
	 * requestSetSound, which may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if( requestCode == 50 )
        {
            boolean hasPermission = canWriteSettings();
            if( hasPermission )
            {
                if( pendingRequestCode != -1 && pendingSoundType != -1 )
                {
                    requestSetSound(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the music controls, wires the buttons and the list, and restores dialog and refresh
     * state. It then gets a playlist in one of three ways: load the saved file, build a fixed list
     * from resources, or wait for the manager's broadcast while it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282856_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if( viewStub != null )
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if( inflated == null )
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if( prevButton != null )
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if( nextButton != null )
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null )
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeatButton != null )
        {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if( defaultLabelRes == -1 )
        {
            defaultLabelRes = ColorUtils.getAppNameResId(this);
        }

        boolean showTrackInfo;
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing track info for the load below.
            showTrackInfo = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null )
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfo = false;
        }

        playlistPending = false;
        // When the manager is busy, no new request is sent; the playlist arrives through
        // PlaylistManagerReceiver.
        boolean loading = Audio282856_PlaylistManager.isLoadingOrExpanding(this);
        if( !loading )
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio282856_track_types,
                    R.array.Audio282856_track_files);
            if( playlistExpandable )
            {
                needRefresh = true;

                // A normal start passes 86400000 ms (24 hours) as the age limit; restored
                // track-info state passes 0.
                long maxAgeMillis = !showingTrackInfo && !showTrackInfo ? 86400000L : 0L;

                // Load playlist
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Build static playlist from resource file
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio282856/playlist_768762_703316_282856";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio282856_track_files,
                        R.array.Audio282856_track_titles,
                        R.array.Audio282856_track_descriptions,
                        R.array.Audio282856_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // A fixed list needs no manager round trip, so the adapter is filled immediately.
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On recreation, needRefresh was restored from the bundle, so it is recomputed only on
            // a fresh start.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio282856_track_types,
                        R.array.Audio282856_track_files);
                needRefresh = this.playlistExpandable;
            }

            // Playlist is expanding, so show the spinner
            if( Audio282856_PlaylistManager.isExpanding(this) )
            {
                startRefreshAnimation();
            }
        }

        // Let this activity control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

	@Override
	protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Binds the player service unless it is bound or already binding. Each of the three receivers
	 * is registered only while its field is null, and onStop nulls them again. updateSeekBar runs
	 * now, and again from onServiceConnected once the service is known.
	 */
	@Override
	protected void onStart()
    {
		super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

		if( setRingtoneReceiver == null )
		{
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
		}

        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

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

        // Saving the visible row here lets a later refreshPlaylistAdapter scroll back to it.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable list, status EXPANDED triggers a fresh expansion and SAVED a reload of the
     * file with the 24-hour age limit. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if( playlistExpandable )
        {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282856_PlaylistManager.getStatus(this);

            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache task, unbinds the player and unregisters the receivers that onStart set up.
	 * Dropping the cached title view and seek bar makes the next setTrackTitle and updateSeekBar
	 * look them up again.
	 */
	@Override
	protected void onStop()
    {
		super.onStop();

        if( playlistExpandable && !Audio282856_PlaylistManager.isSavingOrExpanding(this) )
        {
            // Save playlist back to file
            savePlaylist();
        }

        if( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if( serviceBound )
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if( audioServiceReceiver != null )
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null )
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if( playlistManagerReceiver != null )
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Writes the dialog, refresh and title state that onCreate reads back. The scroll offset is
     * captured only while the track-info dialog is showing, and pendingItem is stored only while a
     * fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if( pendingItem != null )
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null )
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }
}
