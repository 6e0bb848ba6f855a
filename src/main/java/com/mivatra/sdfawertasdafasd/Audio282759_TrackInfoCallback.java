/*
 * Handles a finished lookup by overwriting the owner's six track info fields for one item,
 * updating the view, and then preparing and showing the dialog. All of this passes through shared
 * fields rather than arguments.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills the owner's track info fields for item, then opens dialog 2 in place of dialog 3.
 */
final class Audio282759_TrackInfoCallback implements TrackInfoCallback {
    final Audio282759 owner;
    final AudioItem item;

    Audio282759_TrackInfoCallback(final Audio282759 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and hideRefreshAction runs before any field is written.
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty, so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The view is updated once all six fields hold this item's values.
        this.owner.updateTrackInfoView();
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
