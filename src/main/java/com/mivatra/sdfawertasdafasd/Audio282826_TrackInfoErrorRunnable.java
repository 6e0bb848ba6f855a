/*
 * Closes dialog 3 on the owner, then shows unable_to_get_track_info as a long toast; the owner is
 * fixed at construction.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282826_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio282826 owner;

	Audio282826_TrackInfoErrorRunnable(Audio282826 p_audio)
	{
		owner = p_audio;
	}
}
