/*
 * Passes the metadata fetch outcome for one item to an Audio282785 owner: a result reaches
 * showTrackInfoDialog with the captured item, and only some error codes leave a message in
 * lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282785_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282785 owner;
    final AudioItem item;

    Audio282785_StreamInfoCallback(Audio282785 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackInfo) {
        owner.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -1 and -3 keep their message in lastBadHtml. All other errors are dropped
        // without a trace.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = message;
        }
    }
}
