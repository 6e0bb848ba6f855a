package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

// shows an error message
final class Audio282845$19 implements Runnable {
	
	final Audio282845 this$0;
	
	Audio282845$19(Audio282845 activity) {
		this$0 = activity;
	}
	    
    @Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay on screen behind the error message.
		this$0.removeDialog(3);
		// show error message
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
