/*
 * Closes the wait dialog (id 3) on Audio282725 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282725_TrackInfoErrorRunnable implements Runnable {
	final Audio282725 owner;

	Audio282725_TrackInfoErrorRunnable(Audio282725 audio282725) {
		this.owner = audio282725;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
