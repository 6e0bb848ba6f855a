package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282887$19
    implements Runnable
{

    final Audio282887 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio282887$19(Audio282887 audio282887)
    {
        audio = audio282887;
    }
}
