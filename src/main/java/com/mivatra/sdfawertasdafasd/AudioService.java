/*
 * Runs one AudioPlayer at a time over a Playlist shared with the bound screen, moving through
 * Stopped, Preparing, Playing and Paused and broadcasting each state, track change, position and
 * error. onStartCommand dispatches start intents to play, pause, stop, next and previous. Every
 * play path goes through open, which releases the old player, builds a new one, asks for focus and
 * prepares the track. Focus is held across tracks and given up only by stop or onDestroy; changes
 * arrive through AudioFocusHandler into onFocusChange. Subclasses may override the stream and
 * content types and the completion, message, buffering and metadata hooks.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the current track of the playlist a screen hands over, and tells the screens about it by
 * broadcast. Screens bind it to read its state and send it the get...Action intents to control it.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	enum FocusState {
		Focused,
		NoFocus
	}

	static final String EXTRA_TRACK_INDEX = "com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX";
	static final String BROADCAST_STATE_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivatra.sdfawertasdafasd.broadcast.ERROR";
	static final String EXTRA_STATE = "com.mivatra.sdfawertasdafasd.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE";
	static final String EXTRA_CURRENT_ITEM = "com.mivatra.sdfawertasdafasd.extra.CURRENT_ITEM";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE";

	static final String NOTIFICATION_CHANNEL = "com.mivatra.sdfawertasdafasd.audio";
	static final int NOTIFICATION_ID = 1;
	/** How often a playing track reports its position, in milliseconds. */
	static final int POSITION_INTERVAL = 1000;

	/** The track a play intent without TRACK_INDEX starts from. */
	int startIndex = 0;
	/**
	 * Written only by setPlaybackState; AudioPlayer.onPrepared reads it to decide whether to start
	 * the track.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	/** The player of the current track; null when stopped. */
	AudioPlayer player;
	/**
	 * Lets requestFocus and releaseFocus ask the system only when the state would change.
	 */
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHandler focusHandler;

	private Playlist playlist;
	/**
	 * When true, setPlaylist starts playing at once.
	 */
	private boolean autoPlay = false;
	private AudioItem currentItem;
	private String title;
	/**
	 * True for every non-asset item and for a bare URL; isStreaming also needs a player.
	 */
	private boolean streaming = false;
	/**
	 * Kept so that showNotification can rebuild the notification with the same text.
	 */
	private String notificationText;
	private boolean notificationShown = false;
	private AudioFocusRequest audioFocusRequest;
	/** Set when a passing focus loss paused the track, so that regaining focus resumes it. */
	private boolean resumeOnFocusGain = false;
	/**
	 * Bound to the main looper, so the position updates run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			sendPosition();
			handler.postDelayed(this, POSITION_INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here rather than in a field initializer, because the service's context is only
		// ready for getSystemService from onCreate.
		focusHandler = new AudioFocusHandler(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action is ignored; START_NOT_STICKY keeps the system from
		// restarting the service after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				skipNext();
			} else if (getPreviousAction().equals(action)) {
				rewind();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player, then focus, then the notification, in the same order as stop, but
		// without a state broadcast or stopSelf.
		releasePlayer();
		releaseFocus();
		hideNotification();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.mivatra.sdfawertasdafasd.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivatra.sdfawertasdafasd.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivatra.sdfawertasdafasd.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivatra.sdfawertasdafasd.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.mivatra.sdfawertasdafasd.audio.action.PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the given instance, so that the screen and the service share its current index. With
	 * auto-play on, it starts playing at startIndex.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay) {
			playTrack(startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist the modes read as SEQUENTIAL and OFF, and setRepeatMode does nothing.
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** A track is prepared, so its duration and position can be read. */
	public boolean hasTrack() {
		return player != null && player.isPrepared();
	}

	/** The current track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return title;
	}

	/** The title of the current track, or the URL that playUrl plays. */
	String getTitle() {
		return title;
	}

	public int getDuration() {
		return (player != null) ? player.getDuration() : -1;
	}

	public int getPosition() {
		return (player != null) ? player.getPosition() : -1;
	}

	public void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
		}
	}

	/**
	 * Plays the track at TRACK_INDEX (startIndex when the intent has none). The track already in
	 * the player is resumed rather than started again.
	 */
	void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		// When the requested item is the loaded one and a player exists, the index is only
		// recorded and the track resumed, e.g. play with TRACK_INDEX 2 while track 2 is paused
		// continues it. With no playlist the item is null, which never matches, so playTrack runs
		// and stops the service.
		if (player != null && AudioItem.areSame(item, currentItem)) {
			playlist.setCurrentIndex(index);
			resume();
		} else {
			playTrack(index);
		}
	}

	/**
	 * Plays the URL the intent carries as its data, outside any playlist.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// The item is null, so currentItem is null, the track counts as streaming, and
			// onTrackCompleted stops instead of advancing.
			open(null, url);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pause(true);
		}
	}

	/**
	 * Pauses the track; a pause asked for by the user (byUser) is not undone when focus comes back.
	 */
	void pause(boolean byUser) {
		if (byUser) {
			// A user pause clears the flag, so a later focus gain will not restart the track.
			resumeOnFocusGain = false;
		}
		// Pausing while Preparing moves the state to Paused, so AudioPlayer.onPrepared will not
		// start the track.
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
			player.pause();
			hideNotification();
			setPlaybackState(PlaybackState.Paused);
		}
	}

	void stop() {
		releasePlayer();
		releaseFocus();
		// Cleared along with the player, since a Stopped service has nothing to resume.
		resumeOnFocusGain = false;
		hideNotification();
		setPlaybackState(PlaybackState.Stopped);
		// The Stopped broadcast is sent before the service ends itself.
		stopSelf();
	}

	/** The next track by the playlist's shuffle and repeat modes. */
	void skipNext() {
		// When advance returns false, playback is left as it is, unlike onTrackCompleted, which
		// stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	/** The previous track by the playlist's repeat mode. */
	void rewind() {
		if (playlist != null && playlist.previous()) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	private void resume() {
		// requestFocus asks the system only when focusState is not Focused, as after a full focus
		// loss.
		requestFocus();
		if (player.isPrepared()) {
			player.start();
			setPlaybackState(PlaybackState.Playing);
			showNotification();
		} else {
			// A player still preparing is left to AudioPlayer.onPrepared, which starts it while
			// the state is Preparing.
			setPlaybackState(PlaybackState.Preparing);
		}
	}

	private void playTrack(int index) {
		// An index outside the playlist, or no playlist at all, stops the service.
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		open(playlist.getCurrentItem(), null);
	}

	/**
	 * Opens an item of the playlist (an asset through its file descriptor, anything else by its
	 * URL), or a bare URL when item is null, and prepares it to play.
	 */
	private void open(AudioItem item, String url) {
		// The old player is released first, so its position updates stop and only one MediaPlayer
		// exists at a time.
		releasePlayer();
		currentItem = item;
		title = (item != null) ? item.title : url;
		streaming = (item == null || !item.isAsset());
		player = new AudioPlayer(this);
		// The change broadcasts go out before preparing, so screens can show the new title while
		// it loads.
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
		sendBroadcast(textIntent);
		requestFocus();
		setPlaybackState(PlaybackState.Preparing);
		try {
			if (item == null) {
				player.prepare(url);
			} else if (item.isAsset()) {
				// Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3", while a null or empty folder opens "a.mp3".
				String folder = playlist.folder;
				player.prepare(getAssets().openFd((folder == null || folder.length() == 0)
						? item.uri : folder + "/" + item.uri));
			} else {
				player.prepare(item.uri);
			}
		} catch (IOException e) {
			// A source that cannot be opened is handled like a MediaPlayer I/O error, which stops
			// the service and broadcasts the message.
			onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Sets the state and broadcasts it with the current item. A playing track reports its position
	 * every POSITION_INTERVAL.
	 */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		// Every state change cancels the pending updater; only Playing posts it again, once at
		// once and then every POSITION_INTERVAL.
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		// currentItem is null for a bare URL, so receivers can get a null CURRENT_ITEM.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	private void sendPosition() {
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		// -1 when there is no player or it is not yet prepared.
		intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * The prepared track has started: switch to Playing and show the notification.
	 */
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		// The text is set before showNotification so the new title appears; updateNotification
		// alone leaves a hidden notification hidden.
		updateNotification(getTitle());
		showNotification();
	}

	/**
	 * The track ended: the next one by the playlist's modes, or stop at the end of the list. Then
	 * the onCompletion() hook.
	 */
	void onTrackCompleted() {
		if (playlist != null && currentItem != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
		onCompletion();
	}

	/** A hook for subclasses, called once the service has moved on from a track that ended. */
	protected void onCompletion() {
	}

	/**
	 * The track failed: stop and send the screens the error message, which they show as the track
	 * title. Then the onMessage(String) hook.
	 */
	void onError(int what, int extra) {
		// stop does not clear title, so the message still names the track that failed.
		stop();
		String message = getString(R.string.audio_error_playing, title);
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
		onMessage(message);
	}

	/** A hook for subclasses, called with each message the service has sent the screens. */
	protected void onMessage(String message) {
	}

	/** A seek has landed: report the new position at once. */
	protected void onSeekComplete() {
		sendPosition();
	}

	/** The stream ran dry and waits for data. */
	protected void onBufferingStart() {
	}

	protected void onBufferingEnd() {
	}

	/** A hook for a track's album and album id; no player here reports them yet. */
	protected void onMetadata(String album, long albumId) {
	}

	/** The legacy stream type (AudioManager.STREAM_...) of the player and of its focus. */
	int getStreamType() {
		return AudioManager.STREAM_MUSIC;
	}

	/** The content type (AudioAttributes.CONTENT_TYPE_...) of what plays. */
	int getSourceType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	AudioAttributes getAudioAttributes() {
		// Built anew on each call; the player uses it from Lollipop and the focus request from API
		// 26.
		return new AudioAttributes.Builder()
				.setLegacyStreamType(getStreamType())
				.setContentType(getSourceType())
				.build();
	}

	/**
	 * Built once, because abandoning focus must pass the same request that gained it.
	 */
	AudioFocusRequest getFocusRequest() {
		if (audioFocusRequest == null) {
			// AUDIOFOCUS_GAIN asks for focus of unknown length, with the same attributes the
			// player uses.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusHandler).build();
		}
		return audioFocusRequest;
	}

	void requestFocus() {
		// Asks only while unfocused; a refused request leaves NoFocus, and playback goes on
		// anyway.
		if (focusState != FocusState.Focused && focusHandler != null) {
			boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					? focusHandler.requestAudioFocus(getFocusRequest())
					: focusHandler.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
			if (granted) {
				focusState = FocusState.Focused;
			}
		}
	}

	void releaseFocus() {
		if (focusState == FocusState.Focused && focusHandler != null) {
			boolean abandoned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					? focusHandler.abandonAudioFocus(getFocusRequest())
					: focusHandler.abandonAudioFocus();
			// A failed abandon keeps Focused, so the next releaseFocus tries again.
			if (abandoned) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	/**
	 * Losing focus pauses the track (for good, or until a passing loss ends); a loss that allows
	 * ducking lowers the volume until focus comes back.
	 */
	void onFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			focusState = FocusState.Focused;
			if (player != null) {
				// Restores full volume after a ducking loss.
				player.setVolume(1.0f);
			}
			if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
				resumeOnFocusGain = false;
				resume();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (player != null) {
				player.setVolume(0.2f);
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// The OR keeps a resume already pending from an earlier passing loss; e.g. Playing
			// sets it true, and pause(false) leaves it set.
			resumeOnFocusGain = resumeOnFocusGain || playbackState == PlaybackState.Playing;
			pause(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			// A permanent loss counts as a user pause, so a later gain does not resume, and the
			// next resume must ask for focus again.
			focusState = FocusState.NoFocus;
			pause(true);
			break;
		default:
			break;
		}
	}

	void updateNotification(String text) {
		notificationText = text;
		if (notificationShown) {
			showNotification();
		}
	}

	void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does not add a second one, so this can run on
			// every show.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Ongoing, so the user cannot swipe it away; the fixed id replaces any earlier
		// notification.
		manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_audio_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true)
				.build());
		notificationShown = true;
	}

	private void hideNotification() {
		// The flag skips the cancel when nothing is shown, and makes updateNotification leave a
		// hidden notification hidden.
		if (notificationShown) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			notificationShown = false;
		}
	}
}
