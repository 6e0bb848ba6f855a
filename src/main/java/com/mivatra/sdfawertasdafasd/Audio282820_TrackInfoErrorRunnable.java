/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string, with the owner as context.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282820_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio282820 owner;

	Audio282820_TrackInfoErrorRunnable(Audio282820 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed, then the user is told track info was unavailable.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
