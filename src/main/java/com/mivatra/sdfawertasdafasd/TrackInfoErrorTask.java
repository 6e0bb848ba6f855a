package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * The TrackInfo error to be run on the UI thread - shows an informative error
 */
final class TrackInfoErrorTask implements Runnable
{
    // The parent activity
    final Audio282750 owner;
    
    TrackInfoErrorTask(Audio282750 activity)
    {
        owner = activity;
    }
    
	@Override
	public final void run()
    {
        // Dialog 3 is removed first so that it does not stay open behind the error toast.
        owner.removeDialog(3);        
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
