/*
 * Moves the owner from dialog 3 to dialog 2 for one item by writing its track info fields directly
 * and calling the owner's static helpers in a fixed order.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows track info with only the item's own title and description. Artist, album, year and stream
 * info are left blank.
 */
final class Audio282729_ShowTrackInfoRunnable implements Runnable {
    final Audio282729 owner;
    final AudioItem item;
    
    Audio282729_ShowTrackInfoRunnable(final Audio282729 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio282729.hideRefreshMenu(this.owner);
        // Unlike the callback path, updateTrackInfoViews runs here before any field is assigned,
        // and setupAdapter runs only after all six are set.
        Audio282729.updateTrackInfoViews(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282729.setupAdapter(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
