/*
 * Receives the outcome of a stream metadata fetch for one item. A result goes to the activity's
 * showTrackInfo with that item, while an error only records its HTML for two codes.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282838_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
  final Audio282838 activity;
  final AudioItem     item;
  
  Audio282838_StreamInfoCallback(final Audio282838 activity, final AudioItem item)
  { this.activity = activity;
    this.item     = item;
  }

  @Override
  public void onResult(final ShoutcastInfo shoutcast) 
  { activity.showTrackInfo(item, shoutcast); 
  }

  /**
   * Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
   */
  @Override
  public void onError(final String html, final int error)
  { switch (error) {
      case -3:
      case -1:
        activity.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
