/*
 * Callback for a MetadataFetchTask tied to one activity and one item: a result goes with the item
 * to the activity's showTrackInfo, and for error codes -1 and -3 the returned html is kept in
 * lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio282767 activity;

    final AudioItem item;

    ShowTrackInfoLoadCallback(Audio282767 audio282767, AudioItem audioitem)
    {
        activity = audio282767;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Other error codes are ignored, so lastBadHtml keeps its previous value.
        switch (errorCode)
        {
        case -1:
        case -3:
            activity.lastBadHtml = html;
            break;
        }
    }
}
