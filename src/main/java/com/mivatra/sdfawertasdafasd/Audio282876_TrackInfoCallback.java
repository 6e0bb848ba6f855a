/*
 * Handles the answer of a track-info lookup for one item: it closes dialog 3, fills owner's six
 * track-info fields, saves state and shows dialog 2. Artist, album and year come from the lookup,
 * or are blank when it returned null, and Shoutcast is always blank.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282876_TrackInfoCallback implements TrackInfoCallback
{
    final Audio282876 owner;
    final AudioItem item;
    
    Audio282876_TrackInfoCallback(final Audio282876 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideRefreshAction();
        // The title and description always come from the item, whatever the lookup returned.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoYear = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The player state is saved before the dialog is shown.
        this.owner.savePlayerState();
        this.owner.showingTrackInfo = true;
        // Called after showingTrackInfo is set true, whereas Audio282876_ShowTrackInfoRunnable
        // calls it before any field is written.
        this.owner.saveCommunicatingState();
        this.owner.showDialog(2);
    }
}
