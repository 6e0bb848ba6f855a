package com.mivatra.sdfawertasdafasd;

/**
 * Keeps the response from a failed metadata fetch and shows the track info on success.
 */
final class Audio282863$16 implements MetadataFetchTask.LoadCallback {
  final /* synthetic */ Audio282863 this$0;
  final /* synthetic */ AudioItem val$item;
  
  Audio282863$16(final Audio282863 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }
  
  @Override
  public final void onError(final String lastBadHtml, final int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
    switch (errorCode) {
      case -3:
      case -1:
        this.this$0.lastBadHtml = lastBadHtml;
        break;
      default:
        break;
    }
  }
  
  @Override
  public final void onResult(final ShoutcastInfo trackResult) {
    this.this$0.showTrackInfo(this.val$item, trackResult);
  }
}
