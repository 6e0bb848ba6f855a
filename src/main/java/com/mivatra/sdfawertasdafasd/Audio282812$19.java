package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282812$19 implements Runnable
{
	final Audio282812 this$0;

	Audio282812$19(Audio282812 activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
