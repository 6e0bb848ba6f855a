/*
 * Callback for a metadata fetch tied to one item: a result goes with that item to the owner's
 * showTrackInfo, and some failures leave the returned text in the owner's lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Keeps the response from a failed metadata fetch and shows the track info on success.
 */
final class Audio282863_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio282863 owner;
  final AudioItem item;
  
  Audio282863_StreamInfoCallback(final Audio282863 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(final String lastBadHtml, final int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
    switch (errorCode) {
      case -3:
      case -1:
        this.owner.lastBadHtml = lastBadHtml;
        break;
      default:
        break;
    }
  }
  
  @Override
  public final void onResult(final ShoutcastInfo trackResult) {
    // The bound item, not the result, decides which track the info belongs to.
    this.owner.showTrackInfo(this.item, trackResult);
  }
}
