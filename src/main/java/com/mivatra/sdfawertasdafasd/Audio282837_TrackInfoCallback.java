/*
 * Takes the result of a tag read for one audio item and copies it into the activity's track info
 * fields, along with the item's own title and description. It then opens the track info dialog.
 * The constructor fixes the activity and the item, so each instance serves a single request.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills the track info fields from a tag read, then shows dialog 2.
 */
final class Audio282837_TrackInfoCallback implements TrackInfoCallback
{
    final Audio282837 audio;
    final AudioItem item;

    Audio282837_TrackInfoCallback(Audio282837 _audio, AudioItem _item)
    {
        super();

        audio = _audio;
        item = _item;
    }   //  end constructor

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);

        // This is called before any field is assigned and before setTrackInfoValues.
        audio.ensureDialogs();

        //   Update and show dialog.
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (result != null)
        {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        }   //  end if:  TAG read succeeded
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }   //  end else:  TAG read failed
        // The shoutcast field is cleared in both branches, because this callback never has stream
        // data to fill it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Values are pushed only after every field has been assigned, including the blank
        // shoutcast field.
        audio.setTrackInfoValues();
        // The flag is set before prepareTrackInfoDialog and showDialog(2), so both already see it
        // as true.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }   //  end onTrackInfo(TrackInfo) method
}
