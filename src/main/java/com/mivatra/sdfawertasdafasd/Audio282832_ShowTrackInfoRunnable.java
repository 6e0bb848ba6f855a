/*
 * Shows dialog 2 on the owner for an item whose tags are unavailable: closes dialog 3, hides the
 * refresh indicator and fills only title and description, leaving the other fields blank.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282832_ShowTrackInfoRunnable implements Runnable {
    final Audio282832 owner;
    final AudioItem item;

    Audio282832_ShowTrackInfoRunnable(Audio282832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        // Prepared before the fields are set, unlike Audio282832_TrackInfoCallback, which prepares
        // last.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Set before showDialog(2) so that dialog sees the track info state.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
