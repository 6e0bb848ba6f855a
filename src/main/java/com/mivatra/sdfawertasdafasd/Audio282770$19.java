package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282770$19 implements Runnable {

    final Audio282770 this$0;

    Audio282770$19(Audio282770 audio282770)
    {
        super();
        this$0 = audio282770;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // This dismisses dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.mivatra.sdfawertasdafasd.R.string.unable_to_get_track_info, 1).show();
    }
}
