package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
final class Audio282828$19
	implements Runnable {

	Audio282828$19( Audio282828 instance )
	{
		this.this$0 = instance;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio282828 this$0;
}
