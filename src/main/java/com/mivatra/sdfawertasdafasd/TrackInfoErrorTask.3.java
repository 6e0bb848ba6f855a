/*
 * Runnable that removes dialog 3 on an Audio282837 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio282837 audio;

    TrackInfoErrorTask(Audio282837 _audio)
    {
        super();

        audio = _audio;
    }   //  end constructor

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }   //  end run() method
}
