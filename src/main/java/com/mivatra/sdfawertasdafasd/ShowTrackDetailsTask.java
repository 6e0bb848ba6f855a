/*
 * Runnable that shows one AudioItem's title and description in the track info dialog of an
 * Audio282837, removing dialog 3 and then showing dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackDetailsTask implements Runnable
{
    final Audio282837 audio;
    final AudioItem item;

    ShowTrackDetailsTask(Audio282837 _audio, AudioItem _item)
    {
        super();

        audio = _audio;
        item = _item;
    }   //  end constructor

    @Override
    public final void run()
    {
        audio.removeDialog(3);

        audio.ensureDialogs();
        audio.prepareTrackInfoDialog();

        //   Update and show dialog.
        audio.trackInfoTitle = item.title;
        // Fields the item does not supply are set to empty strings, so values left from an earlier
        // track are replaced.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.setTrackInfoValues();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }   //  end run() method
}
