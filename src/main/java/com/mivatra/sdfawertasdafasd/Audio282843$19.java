package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282843$19 implements Runnable {

	final Audio282843 audio;

	Audio282843$19(Audio282843 audio282843) {

		audio = audio282843;
	}

	@Override
	public final void run() {

		// Removes the same dialog the success paths remove, then reports the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
