package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282725$19 implements Runnable {
	final Audio282725 this$0;

	Audio282725$19(Audio282725 audio282725) {
		this.this$0 = audio282725;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
