/*
 * Callback for a finished track-info lookup on one Audio282872 item: it closes the progress
 * dialog, hides the refresh button, copies the item and result into the activity's fields, and
 * opens dialog 2 through the activity's static helpers.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills the track info fields for item, then shows dialog 2 after removing dialog 3.
 */
final class Audio282872_TrackInfoCallback
implements TrackInfoCallback {
    final Audio282872 owner;
    final AudioItem item;

    Audio282872_TrackInfoCallback(Audio282872 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideRefreshButton();
        this.owner.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year become empty strings, so values from an
        // earlier item never carry over. Title and description always come from the item.
        if (trackInfo != null) {
            // A non-null result's values are copied as they are, so they can still be null.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282872.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio282872.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
