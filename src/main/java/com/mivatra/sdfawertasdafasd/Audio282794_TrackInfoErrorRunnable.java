/*
 * Posted when track info cannot be read. It removes progress dialog 3 and shows a long toast
 * instead of opening dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282794_TrackInfoErrorRunnable implements Runnable {
	final Audio282794 owner;
	
	Audio282794_TrackInfoErrorRunnable(Audio282794 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
	}
}
