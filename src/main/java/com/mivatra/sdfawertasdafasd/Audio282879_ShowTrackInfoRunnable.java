/*
 * When run, fills audio's track-info fields from the captured item alone, without any looked-up
 * track info, and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282879_ShowTrackInfoRunnable implements Runnable {
    final Audio282879 audio;

      final AudioItem item;

    Audio282879_ShowTrackInfoRunnable(Audio282879 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the info listener, but all metadata fields are blanked and only the title
        // and description are kept.
        audio.removeDialog(3);
        audio.hideRefreshAction();
        // Here ignoreFocusChange runs before the fields are written; Audio282879_TrackInfoCallback
        // calls it after showingTrackInfo is set.
        audio.ignoreFocusChange();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
