/*
 * Turns the tag lookup result for one audio item into the Audio282770 owner's trackInfo fields,
 * then swaps dialog 3 for dialog 2. Title and description always come from the item itself,
 * artist, album and year come from the lookup result when there is one, and the shoutcast text is
 * always cleared.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282770_TrackInfoCallback implements TrackInfoCallback {

    final Audio282770 owner;
    final AudioItem item;

    Audio282770_TrackInfoCallback(Audio282770 audio282770, AudioItem audioitem)
    {
        super();
        owner = audio282770;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed first; a null trackinfo clears artist, album and year so only
        // title and description show.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // updateTrackInfoView runs only after every field has been assigned, so it sees this
        // item's values and never a mix with the previous track.
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // Dialog 2 is shown last, after every trackInfo field and showingTrackInfo have been set.
        owner.showDialog(2);
    }
}
