/*
 * Handles the answer of a track-info lookup for one item: title and description always come from
 * the captured item, artist, album and year from the lookup when present, and Shoutcast is always
 * blank. setTrackInfoFields runs only after all six are written, then dialog 2 is shown.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282879_TrackInfoCallback implements TrackInfoCallback {
    final Audio282879 audio;

      final AudioItem item;

    Audio282879_TrackInfoCallback(Audio282879 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the info thread stopped before dialog 2 is filled and shown.
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            // Null info clears these fields so values from a previous track are not shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoFields();
        audio.showingTrackInfo = true;
        // Called after showingTrackInfo is set true and just before dialog 2 is shown.
        audio.ignoreFocusChange();
        audio.showDialog(2);
    }

}
