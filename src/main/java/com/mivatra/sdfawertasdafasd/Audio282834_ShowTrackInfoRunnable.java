/*
 * Posted to show track info for an item without tag or stream details. It closes dialog 3 and
 * clears the fetch through Audio282834's static helpers. It then fills the owner's track-info
 * fields from the item's title and description, resets the scroll and opens dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows the track-info dialog for the captured item with only the title and description. All
 * lookup fields are set to empty strings.
 */
final class Audio282834_ShowTrackInfoRunnable implements Runnable {
    final Audio282834 owner;
    final AudioItem item;
    
    Audio282834_ShowTrackInfoRunnable(Audio282834 audioActivity, AudioItem audioItem) {
        this.owner = audioActivity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio282834.clearTrackInfoFetch(this.owner);
        // Views are refreshed here before the fields change, whereas Audio282834_TrackInfoCallback
        // refreshes them after writing the fields.
        Audio282834.updateTrackInfoViews(this.owner);
        // Fields are overwritten with blanks so values from a previously shown item do not appear.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282834.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
