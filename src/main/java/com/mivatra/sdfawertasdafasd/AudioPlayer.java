/*
 * Wraps one MediaPlayer for a single track. A prepare overload sets the data source, the shared
 * prepare applies the service's attributes or stream type and starts asynchronous preparation, and
 * onPrepared marks the player ready. Position, duration and pause all check the prepared flag, so
 * they are skipped before preparation and after release. AudioService releases each instance and
 * builds a new one for the next track.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * Plays one track for AudioService through Android's MediaPlayer and hands its events back to the
 * service.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * What a player may or may not be able to do with its track.
	 */
	public enum Command {
		SEEK_TO
	}

	final MediaPlayer mediaPlayer = new MediaPlayer();
	private final AudioService service;
	/**
	 * Set by onPrepared and cleared by release; it guards MediaPlayer calls that are only valid on
	 * a prepared player.
	 */
	private boolean prepared = false;

	AudioPlayer(AudioService service) {
		this.service = service;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
	}

	/**
	 * Prepares a packaged asset through its file descriptor, which is closed once the player holds it.
	 */
	void prepare(AssetFileDescriptor asset) throws IOException {
		try {
			mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			// Closed even when setDataSource throws, so a failing asset does not keep its
			// descriptor open.
			asset.close();
		}
		prepare();
	}

	/**
	 * Prepares a URL as a stream.
	 */
	void prepare(String url) throws IOException {
		mediaPlayer.setDataSource(url);
		prepare();
	}

	private void prepare() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		} else {
			mediaPlayer.setAudioStreamType(service.getStreamType());
		}
		// prepareAsync returns at once; the outcome comes later through onPrepared or onError.
		mediaPlayer.prepareAsync();
	}

	boolean isPrepared() {
		return prepared;
	}

	/**
	 * Seeking needs a prepared track of known length; a live stream has none.
	 */
	public boolean supports(Command command) {
		// getDuration is 0 or negative when the length is unknown, and that turns seeking off.
		return command == Command.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
	}

	public void seekTo(int position) {
		if (supports(Command.SEEK_TO)) {
			mediaPlayer.seekTo(position);
		}
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
		}
	}

	boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	/** Milliseconds, -1 when not known. */
	int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	/** Milliseconds, -1 when there is no position. */
	int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	void release() {
		// Cleared first so that no later call treats the released player as prepared.
		prepared = false;
		mediaPlayer.release();
	}

	/**
	 * Starts the track unless the service was paused while it was being prepared, then lets the
	 * service switch to Playing.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// If the service left Preparing meanwhile, e.g. by a pause, the player stays prepared but
		// silent, and the service's resume starts it later through isPrepared.
		if (service.playbackState == AudioService.PlaybackState.Preparing) {
			mp.start();
			service.onPrepared(mp);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		service.onTrackCompleted();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		service.onError(what, extra);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			service.onBufferingStart();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			service.onBufferingEnd();
		}
		// false: the info is only observed.
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		service.onSeekComplete();
	}
}
