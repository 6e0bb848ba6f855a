/*
 * Soundboard variant of AudioService that maps intent actions to the base class's playback calls
 * and keeps its own audio-focus handling. onStartCommand dispatches each known action string, and
 * play restarts a sound that is already playing from position zero before handing the intent to
 * the base class. Focus is requested and abandoned through focusHandler, using a cached
 * AudioFocusRequest on Android O and later and the older call on earlier versions. onPrepared
 * switches to Playing and shows the notification, while the buffering, seek, metadata, message and
 * completion callbacks do nothing.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Audio service used for the soundboard sounds
 */
public class SoundboardService extends AudioService {
	
	/**
	 * Built on the first getFocusRequest call and then reused, so requestFocus and releaseFocus
	 * hand the same object to focusHandler.
	 */
	protected AudioFocusRequest focusRequest = null;
	
	/**
	 * Restarts a sound that is already playing from the beginning before playing
	 */
	@Override
	final void play(Intent intent) {
		// The seek happens only if all three checks hold; for example, a sound playing halfway
		// through jumps back to 0 before super.play runs with the new intent.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Command.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}
	
	/**
	 * Handles the switch to the Playing state
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		
		// The notification text is the title followed by the "playing" string in parentheses.
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}
	
	@Override
	protected final void onBufferingStart() {
		
	}
	
	@Override
	protected final void onBufferingEnd() {
		
	}
	
	@Override
	protected final void onSeekComplete() {
		
	}
	
	@Override
	protected final void onMetadata(String album, long albumId) {
	}
	
	@Override
	protected final void onMessage(String message) {
		
	}
	
	@Override
	protected final void onCompletion() {
		
	}
	
	@Override
	final int getStreamType() {
		return 1;
	}
	
	@Override
	final int getSourceType() {
		return 2;
	}
	
	@Override
	public final String getPlayAction() {
		return "com.mivatra.sdfawertasdafasd.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivatra.sdfawertasdafasd.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction() {
		return "com.mivatra.sdfawertasdafasd.soundboard.action.STOP";
	}
	
	@Override
	public final String getNextAction() {
		return "com.mivatra.sdfawertasdafasd.soundboard.action.SKIP";
	}
	
	@Override
	public final String getPreviousAction() {
		return "com.mivatra.sdfawertasdafasd.soundboard.action.REWIND";
	}
	
	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A request is sent only when focus is not already held and a handler exists.
			// focusState becomes Focused only when the call returns true, so a refused request
			// leaves the state unchanged and the next call tries again.
			if (focusState != FocusState.Focused && focusHandler != null) {
				if(focusHandler.requestAudioFocus(getFocusRequest())) {
					focusState = FocusState.Focused;
				}
			}
		} else {
		
			if (focusState != FocusState.Focused && focusHandler != null) {
				if(focusHandler.requestAudioFocus(3)) {
					focusState = FocusState.Focused;
				}
			}
		
		}
	}
	
	@Override
	final void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is abandoned with the same cached request object that was used to gain it;
			// focusState returns to NoFocus only when the handler reports success.
			if (focusState == FocusState.Focused && focusHandler != null) {
				if(focusHandler.abandonAudioFocus(getFocusRequest())) {
					focusState = FocusState.NoFocus;
				}
			}
		} else {
		
			if (focusState == FocusState.Focused && focusHandler != null) {
				if(focusHandler.abandonAudioFocus()) {
					focusState = FocusState.NoFocus;
				}
			}
		
		}
	}
	
	@Override
	final AudioFocusRequest getFocusRequest() {
		// The listener is taken from whatever focusHandler holds at the moment of the first call,
		// because the request is built only once.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(3)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusHandler).build();
		}
		
		return focusRequest;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		ServiceBinder binder = new ServiceBinder<SoundboardService>(this);
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
		
			String action = intent.getAction();
			
			// The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions are matched only here; they
			// have no getter like the other five. An unknown action, or a null intent, does
			// nothing.
			if ("com.mivatra.sdfawertasdafasd.soundboard.action.PLAY".equals(action)) {
				play(intent);
			}
			
			else if ("com.mivatra.sdfawertasdafasd.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			}
			
			else if ("com.mivatra.sdfawertasdafasd.soundboard.action.SKIP".equals(action)) {
				skipNext();
			}
			
			else if ("com.mivatra.sdfawertasdafasd.soundboard.action.STOP".equals(action)) {
				stop();
			}
			
			else if ("com.mivatra.sdfawertasdafasd.soundboard.action.REWIND".equals(action)) {
				rewind();
			}
			
			else if ("com.mivatra.sdfawertasdafasd.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}
			
			else if ("com.mivatra.sdfawertasdafasd.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			
			else if ("com.mivatra.sdfawertasdafasd.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
			
		}
		
		// START_NOT_STICKY tells the system not to recreate the service after it is killed, unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}
}
