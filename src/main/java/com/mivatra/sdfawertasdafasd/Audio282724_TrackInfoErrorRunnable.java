/*
 * Closes the wait dialog (id 3) on Audio282724 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282724_TrackInfoErrorRunnable implements Runnable {
	final Audio282724 owner;

	Audio282724_TrackInfoErrorRunnable(Audio282724 audio282724) {
		this.owner = audio282724;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
