package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282826$19
	implements Runnable
{

	@Override
	public void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio282826 this$0;

	Audio282826$19(Audio282826 p_audio)
	{
		this$0 = p_audio;
	}
}
