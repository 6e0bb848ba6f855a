package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282775$19 implements Runnable
{
    final Audio282775 outer;
    
    Audio282775$19(final Audio282775 outer)
    {
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
