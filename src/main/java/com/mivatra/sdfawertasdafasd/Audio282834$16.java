package com.mivatra.sdfawertasdafasd;

/**
 * Callback bound to the item captured at creation. A successful load is passed to Audio282834
 * together with that item.
 */
final class Audio282834$16 implements MetadataFetchTask.LoadCallback {
    final Audio282834 this$0;
    final AudioItem val$item;
    
    Audio282834$16(Audio282834 audioActivity, AudioItem audioItem) {
        this.this$0 = audioActivity;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio282834.access$3100(this.this$0, this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String badHtml, int status) {
        switch (status) {
            // Only statuses -3 and -1 keep the failing HTML on the activity. Other failure codes
            // are ignored.
            case -3:
            case -1: {
                this.this$0.lastBadHtml = badHtml;
                break;
            }
            default: {
                break;
            }
        }
    }
}
