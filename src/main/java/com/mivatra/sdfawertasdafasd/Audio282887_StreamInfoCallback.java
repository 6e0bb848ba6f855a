/*
 * Receives the outcome of one metadata fetch: a result goes to audio.showTrackInfo with the item
 * captured at construction, and an error may replace audio.lastHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282887_StreamInfoCallback
    implements MetadataFetchTask.LoadCallback
{
    /**
     * Keeps the activity and the item the metadata request was made for.
     */
    final Audio282887 audio;
    final AudioItem item;


    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        audio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html in lastHtml. Every other code discards it.
        switch (code)
        {
            case -3:
            case -1:
                audio.lastHtml = html;
                break;
            default:
                break;
        }
    }

    /**
     * The constructor sits after the methods in source; both fields are final and set only here.
     */
    Audio282887_StreamInfoCallback(Audio282887 audio282887, AudioItem audioitem)
    {
        audio = audio282887;
        item = audioitem;
    }
}
