package com.mivatra.sdfawertasdafasd;

final class Audio282876$16 implements MetadataFetchTask.LoadCallback
{
    final Audio282876 this$0;
    final AudioItem val$item;
    
    Audio282876$16(final Audio282876 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            // Only codes -3 and -1 record the HTML. Every other code is ignored.
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {
            }
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo trackResult) {
        // The result is shown for the item captured when this listener was created.
        this.this$0.showTrackInfo(this.val$item, trackResult);
    }
}
