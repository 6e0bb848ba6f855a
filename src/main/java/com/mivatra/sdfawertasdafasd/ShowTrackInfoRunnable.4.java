/*
 * Shows dialog 2 for one audio item using only the item's own title and description, with artist,
 * album, year and shoutcast fields blanked.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio282818 owner;

    ShowTrackInfoRunnable(Audio282818 ownerActivity, AudioItem audioItem) {
        owner = ownerActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared here before the fields are filled, unlike ShowTrackInfoCallback,
        // which prepares it afterwards.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Clear these fields.
        owner.trackInfoArtist = ("");
        owner.trackInfoAlbum = ("");
        owner.trackInfoYear = ("");
        owner.trackInfoShoutcast = ("");
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
