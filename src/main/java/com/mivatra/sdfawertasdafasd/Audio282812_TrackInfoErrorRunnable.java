/*
 * Posted when track info cannot be read. It removes progress dialog 3 and shows a long toast
 * without opening dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282812_TrackInfoErrorRunnable implements Runnable
{
	final Audio282812 owner;

	Audio282812_TrackInfoErrorRunnable(Audio282812 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
