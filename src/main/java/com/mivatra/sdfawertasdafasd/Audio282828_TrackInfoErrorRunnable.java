/*
 * Holds only the owner; nothing about the item is kept, so the message is the same for every
 * track.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
final class Audio282828_TrackInfoErrorRunnable
	implements Runnable {

	Audio282828_TrackInfoErrorRunnable( Audio282828 instance )
	{
		this.owner = instance;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio282828 owner;
}
