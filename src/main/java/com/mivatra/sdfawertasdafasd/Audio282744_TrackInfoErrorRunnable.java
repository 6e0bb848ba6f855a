/*
 * Unlike the success paths, this runnable leaves every track info field and showingTrackInfo as
 * they were and opens no dialog.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports through a long toast.
 */
final class Audio282744_TrackInfoErrorRunnable implements Runnable {
	final Audio282744 audio;
	
	Audio282744_TrackInfoErrorRunnable(Audio282744 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		final Audio282744 audio = this.audio;
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
