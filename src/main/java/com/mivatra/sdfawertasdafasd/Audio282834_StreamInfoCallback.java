/*
 * Receives the outcome of a MetadataFetchTask for one stream item. A result is passed to
 * Audio282834.showTrackInfo with the item captured at construction, so the activity knows which
 * item the data belongs to. A failure neither shows nor removes a dialog, and at most records the
 * returned HTML.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Callback bound to the item captured at creation. A successful load is passed to Audio282834
 * together with that item.
 */
final class Audio282834_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio282834 owner;
    final AudioItem item;
    
    Audio282834_StreamInfoCallback(Audio282834 audioActivity, AudioItem audioItem) {
        this.owner = audioActivity;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio282834.showTrackInfo(this.owner, this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String badHtml, int status) {
        switch (status) {
            // Only statuses -3 and -1 keep the failing HTML on the activity. Other failure codes
            // are ignored.
            case -3:
            case -1: {
                this.owner.lastBadHtml = badHtml;
                break;
            }
            default: {
                break;
            }
        }
    }
}
