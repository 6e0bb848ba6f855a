/*
 * Holds the owner and the item fixed at construction, so every callback from the fetch is tied to
 * that item.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Callback for a metadata fetch for one AudioItem. A result goes back to the owner through
 * showTrackInfo.
 */
final class Audio282759_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282759 owner;
    final AudioItem item;

    Audio282759_StreamInfoCallback(final Audio282759 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    /**
     * The error path never closes dialog 3 or shows a message; for example code -2 leaves
     * lastBadHtml unchanged, while -1 replaces it.
     */
    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            // Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
            // ignored.
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }
}
