/*
 * Completion handler for a track info lookup on one AudioItem of Audio282842. It closes dialog id
 * 3, hides the refresh action, fills the owner's trackInfo fields and then shows dialog id 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282842_TrackInfoCallback implements TrackInfoCallback {
    final Audio282842 audio;
    final AudioItem item;
    
    Audio282842_TrackInfoCallback(Audio282842 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info1) {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // Without a result, artist, album and year become empty strings instead of keeping a
        // previous item's values.
        if (info1 != null) {
            audio.trackInfoArtist = info1.artist;
            audio.trackInfoAlbum = info1.album;
            audio.trackInfoYear = info1.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
