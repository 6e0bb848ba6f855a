/*
 * Removes dialog 3 and calls prepareTrackInfoDialog, then assigns the owner's fields from the item
 * before updating the view and opening dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Same outcome as a null track info: title and description come from item, every other field is
 * empty, and dialog 2 is shown.
 */
final class Audio282759_ShowTrackInfoRunnable implements Runnable {
    final Audio282759 owner;
    final AudioItem item;

    Audio282759_ShowTrackInfoRunnable(final Audio282759 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        // Here prepareTrackInfoDialog comes before the fields are assigned, whereas the callback
        // calls it after updateTrackInfoView.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
