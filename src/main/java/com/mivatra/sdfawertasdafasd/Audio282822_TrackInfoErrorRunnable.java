/*
 * Closes dialog 3 on the owner, then shows unable_to_get_track_info as a long toast when a track
 * info lookup could not complete.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282822_TrackInfoErrorRunnable implements Runnable {

	Audio282822_TrackInfoErrorRunnable(Audio282822 audio282822) {
		owner = audio282822;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio282822 owner;
}
