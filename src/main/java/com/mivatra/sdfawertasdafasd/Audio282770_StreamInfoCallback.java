/*
 * Relays the outcome of a metadata fetch for one audio item back to its Audio282770 owner. A
 * result goes to the owner's showTrackInfo together with the item captured when this callback was
 * built. Some error codes leave their text in the owner's lastBadHtml field, and the rest are
 * dropped.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282770_StreamInfoCallback implements MetadataFetchTask.LoadCallback {

    final Audio282770 owner;
    final AudioItem item;

    Audio282770_StreamInfoCallback(Audio282770 audio282770, AudioItem audioitem)
    {
        super();
        owner = audio282770;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // The item captured at construction is passed, not whatever is current when the callback
        // fires.
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the returned text in lastBadHtml; -2 and any other code are
        // ignored.
        switch (i)
        {
        case -2:
        default:
            return;

        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }
}
