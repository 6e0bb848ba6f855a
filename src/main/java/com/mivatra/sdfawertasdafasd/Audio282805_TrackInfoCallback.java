/*
 * Applies a tag lookup for one item to the activity's track-info fields and opens dialog 2. Title
 * and description always come from the item. Only artist, album and year come from the lookup.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282805_TrackInfoCallback implements TrackInfoCallback {
    final Audio282805 activity;
    final AudioItem item;

    Audio282805_TrackInfoCallback(Audio282805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.stopRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the panel. Artist, album and year are blanked instead of
        // keeping earlier values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // This path carries no stream data, so the Shoutcast field is always emptied.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Panel content is built from the fields set above, so it has to follow them.
        this.activity.createTrackInfoPanelContent();
        this.activity.showingTrackInfo = true;
        this.activity.setControlsVisibility();
        this.activity.showDialog(2);
    }
}
