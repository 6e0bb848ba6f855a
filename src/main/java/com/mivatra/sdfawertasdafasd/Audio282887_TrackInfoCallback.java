/*
 * Fills the track-info fields of an Audio282887 screen once info for an item arrives, then shows
 * dialog 2 in place of dialog 3. The screen's fields are all written before refreshTrackInfo and
 * showDialog, so both read the new values.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282887_TrackInfoCallback
    implements TrackInfoCallback
{

    /**
     * Both fields are set once in the constructor and only read in onTrackInfo.
     */
    final Audio282887 audio;
    final AudioItem item;

    /**
     * A null trackinfo gives empty artist, album and year rather than nulls. Title and description
     * always come from the item, and the Shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.stopTrackInfoTimeout();
        audio.showDialog(2);
    }

    Audio282887_TrackInfoCallback(Audio282887 audio282887, AudioItem audioitem)
    {
        audio = audio282887;
        item = audioitem;
    }
}
