/*
 * Wraps AudioManager focus calls for AudioService. The AudioFocusRequest overloads serve API 26
 * and later; the others serve older releases, where this object itself is the registered listener.
 * Every focus change the system reports goes straight to the service's onFocusChange, which
 * decides whether to pause, duck or resume.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of an AudioService and hands it the focus changes.
 * Each call answers true when the request was granted or the focus abandoned.
 */
public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHandler(AudioService service) {
		this.service = service;
		// Fetched once here, so the service must already give system services when this is built,
		// as in its onCreate.
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** From API 26. */
	boolean requestAudioFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** Before API 26: the gain (AudioManager.AUDIOFOCUS_GAIN...) for the service's stream. */
	boolean requestAudioFocus(int focusGain) {
		return audioManager.requestAudioFocus(this, service.getStreamType(), focusGain)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** From API 26: the request that gained the focus. */
	boolean abandonAudioFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonAudioFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onFocusChange(focusChange);
	}
}
