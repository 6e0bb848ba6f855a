/*
 * Routes the outcome of one metadata fetch: a result goes to audio.showTrackInfo together with the
 * item captured at construction, and an error with code -1 or -3 overwrites whatever text an
 * earlier failure left in audio.lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Passes metadata results for an item back to the activity and keeps the raw HTML of failed
 * lookups.
 */
final class Audio282881_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio282881 audio;
  final AudioItem item;

  Audio282881_StreamInfoCallback(Audio282881 activity, AudioItem item) {
    this.audio = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result) {
    audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int statusCode) {
    // Only codes -1 and -3 keep the returned HTML. Every other failure is ignored.
    switch (statusCode) {
      case -1:
      case -3:
        audio.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
