package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282724$19 implements Runnable {
	final Audio282724 this$0;

	Audio282724$19(Audio282724 audio282724) {
		this.this$0 = audio282724;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
