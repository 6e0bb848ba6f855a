/*
 * Completion handler for a file-info lookup on one AudioItem of Audio282840. onTrackInfo closes
 * dialog id 3 and stops the refresh animation. It then merges the lookup's artist, album and year
 * with the item's own title and description into owner's shared trackInfo fields, refreshes the
 * views, sets showingTrackInfo and opens dialog id 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills owner's track info fields for item and then shows dialog 2.
 */
final class Audio282840_TrackInfoCallback implements TrackInfoCallback {
    final com.mivatra.sdfawertasdafasd.Audio282840 owner;
    final AudioItem item;

    Audio282840_TrackInfoCallback(com.mivatra.sdfawertasdafasd.Audio282840 audio282840,
            AudioItem audioItem) {
        this.owner = audio282840;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // Title and description always come from item, not from trackInfo.
        owner.trackInfoTitle = item.title;
        // A null trackInfo means the lookup found nothing. Artist, album and year then become
        // empty strings, so no earlier item's values remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is blank on this path in every case, whether or not trackInfo was
        // null.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before these calls, which read them.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
