/*
 * Receives the outcome of a MetadataFetchTask for one item. A result goes to owner.showTrackInfo
 * together with the item captured by the constructor. An error opens no dialog and shows no
 * message from this class.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Callback bound to one AudioItem that forwards results to owner.
 */
final class Audio282840_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final com.mivatra.sdfawertasdafasd.Audio282840 owner;
    final AudioItem item;

    Audio282840_StreamInfoCallback(com.mivatra.sdfawertasdafasd.Audio282840 audio282840,
                   AudioItem item) {
        this.owner = audio282840;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message in owner.lastBadHtml; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // A later error with either code overwrites whatever text was kept before.
                owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
