/*
 * Handles the looked-up details for one item by filling the owner's title, artist, album, year,
 * shoutcast and description fields before opening dialog 2. The item is fixed at construction, so
 * every call describes that same item.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills the track info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio282729_TrackInfoCallback implements TrackInfoCallback {
    final Audio282729 owner;
    final AudioItem item;
    
    Audio282729_TrackInfoCallback(final Audio282729 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is opened at the end of this
        // method.
        this.owner.removeDialog(3);
        Audio282729.hideRefreshMenu(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so values from a previous item are not
        // shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is blanked whether or not trackInfo is null, and the description always comes
        // from the item, never from trackInfo.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The adapter is set up before showingTrackInfo is set and the views are refreshed.
        Audio282729.setupAdapter(this.owner);
        this.owner.showingTrackInfo = true;
        Audio282729.updateTrackInfoViews(this.owner);
        // By this point showingTrackInfo is true and every field holds this item's values.
        this.owner.showDialog(2);
    }
}
