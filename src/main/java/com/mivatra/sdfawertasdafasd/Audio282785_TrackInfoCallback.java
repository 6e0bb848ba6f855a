/*
 * Turns a tag lookup result for one item into the Audio282785 owner's trackInfo fields and shows
 * dialog 2 in place of dialog 3. Title and description always come from the item, artist, album
 * and year come from the result when there is one, and the shoutcast text is always emptied.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282785_TrackInfoCallback implements TrackInfoCallback {
    final Audio282785 owner;
    final AudioItem item;

    Audio282785_TrackInfoCallback(Audio282785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Cleared first so values from an earlier track do not carry over.
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // With no lookup result, artist, album and year are blanked instead of left stale.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set. showingTrackInfo is true before the
        // dialog opens.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the views are refreshed and the flag is set, unlike
        // Audio282785_ShowTrackInfoRunnable, which calls it before filling the fields.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
