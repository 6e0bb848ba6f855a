/*
 * Runnable for one activity and item that closes dialog 3, hides the refresh button and opens
 * dialog 2 filled only from the item, using the activity's static helpers to prepare and update
 * the dialog.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blank. Unlike
 * Audio282872_TrackInfoCallback, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio282872_ShowTrackInfoRunnable
implements Runnable {
    final Audio282872 owner;
    final AudioItem item;

    Audio282872_ShowTrackInfoRunnable(Audio282872 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshButton();
        Audio282872.prepareTrackInfoDialog(this.owner);
        // Title and description are taken from the item as they are, even if null.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282872.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
