/*
 * Writes the owner's track info fields for one item, blanking artist, album, year and shoutcast,
 * and switches from dialog 3 to dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282770_ShowTrackInfoRunnable implements Runnable {

    final Audio282770 owner;
    final AudioItem item;

    Audio282770_ShowTrackInfoRunnable(Audio282770 audio282770, AudioItem audioitem)
    {
        super();
        owner = audio282770;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the no-result path: it dismisses dialog 3 and shows dialog 2 with only the
        // item's title and description.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // prepareTrackInfoDialog runs before any field is assigned, and updateTrackInfoView runs
        // only once all six are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
