/*
 * Ties a metadata fetch to the owner: a result goes to the static showTrackInfo with the item
 * given at construction, and an error can only record text on the owner.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Receives the result of a metadata fetch for one audio item.
 */
final class Audio282729_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282729 owner;
    final AudioItem item;
    
    Audio282729_StreamInfoCallback(final Audio282729 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * No dialog is closed and nothing is shown on error; for example code -2 changes nothing,
     * while -1 overwrites any earlier lastBadHtml.
     */
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. Other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.owner.lastBadHtml = s;
                break;
            }
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        Audio282729.showTrackInfo(this.owner, this.item, shoutcastInfo);
    }
}
