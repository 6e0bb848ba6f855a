/*
 * Posted when track info cannot be fetched: it removes the owner's dialog 3 and shows a long toast
 * saying so.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio282861 owner;
	
	TrackInfoErrorRunnable(Audio282861 owner) {
		this.owner=owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
