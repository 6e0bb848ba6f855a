/*
 * Passes the outcome of a ShoutcastInfoLoader load to Audio282788: loaded info goes to
 * setTrackInfo together with the item.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackInfoLoadCallback implements ShoutcastInfoLoader.LoadCallback {

    final Audio282788 audio;
    final AudioItem item;


    /**
     * Creates a new TrackInfoLoadCallback object.
     *
     * @param item      The AudioItem object.
     * @param audio     The Audio282788 object.
     */
    TrackInfoLoadCallback(final Audio282788 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcast) {
        audio.setTrackInfo(item, shoutcast);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only error codes -3 and -1 store the message in lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = errorMessage;
        }
    }
}
