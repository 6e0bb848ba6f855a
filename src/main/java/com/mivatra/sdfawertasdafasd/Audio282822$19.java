package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282822$19 implements Runnable {

	Audio282822$19(Audio282822 audio282822) {
		owner = audio282822;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio282822 owner;
}
