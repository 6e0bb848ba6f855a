/*
 * Applies a tag lookup result to the owner's track info fields and shows dialog 2 with them; a
 * null result leaves only title and description.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282832_TrackInfoCallback implements TrackInfoCallback {
    final Audio282832 owner;
    final AudioItem item;

    Audio282832_TrackInfoCallback(Audio282832 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        this.owner.removeDialog(3);
        // The refresh indicator stops before any field changes.
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        // With a null TrackInfo, artist, album and year are cleared so no earlier track's values
        // remain.
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is always cleared here, whatever was loaded.
        this.owner.trackInfoShoutcast = "";
        // Title and description always come from the item, so they show even when the lookup found
        // nothing.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Set before showDialog(2) so that dialog sees the track info state.
        this.owner.showingTrackInfo = true;
        // Prepared after the views are refreshed, the reverse of
        // Audio282832_ShowTrackInfoRunnable.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
