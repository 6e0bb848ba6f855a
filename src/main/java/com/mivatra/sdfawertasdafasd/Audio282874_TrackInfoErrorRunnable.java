/*
 * Failure path for a track-info lookup: owner's track-info fields and dialog 2 are left untouched,
 * and the user sees only the unable_to_get_track_info message.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282874_TrackInfoErrorRunnable
		implements Runnable
{
	final Audio282874 owner;
	
	Audio282874_TrackInfoErrorRunnable(Audio282874 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed and a long toast is shown, with owner as the context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
