package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282815$19 implements Runnable
    {
        final Audio282815 this$0;

        @Override
        public final void run()
        {
            // Dialog 3 is removed before the toast appears.
            this$0.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        Audio282815$19(Audio282815 audio282815)
        {
            this$0 = audio282815;
        }
    }
