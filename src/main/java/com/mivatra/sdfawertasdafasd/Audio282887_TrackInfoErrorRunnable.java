/*
 * Removes dialog 3 from the Audio282887 screen it holds, then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282887_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio282887 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio282887_TrackInfoErrorRunnable(Audio282887 audio282887)
    {
        audio = audio282887;
    }
}
