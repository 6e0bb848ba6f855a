/*
 * Leaves the owner's track info fields and showingTrackInfo untouched; the toast uses a string
 * resource and the long duration.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user with a toast.
 */
final class Audio282756_TrackInfoErrorRunnable implements Runnable {
	final Audio282756 owner;
	
	Audio282756_TrackInfoErrorRunnable(Audio282756 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
