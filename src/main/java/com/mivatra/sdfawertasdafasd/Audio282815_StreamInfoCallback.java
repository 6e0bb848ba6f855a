/*
 * Callback for a stream metadata fetch, tied to one owner and one item. A result is passed to the
 * owner's displayTrackInfo together with that item, while an error only stores its message.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282815_StreamInfoCallback implements MetadataFetchTask.LoadCallback
    {
        final Audio282815 owner;
        final AudioItem item;

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo)
        {
            owner.displayTrackInfo(item, shoutcastinfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the message in errorHtml; all other codes are ignored.
            switch(i)
            {
            case -3:
            case -1:
                owner.errorHtml = s;
                break;

            // Any other code leaves the previous errorHtml in place.
            default:
                break;
            }
        }

        Audio282815_StreamInfoCallback(Audio282815 audio282815, AudioItem audioitem)
        {
            owner = audio282815;
            item = audioitem;
        }
    }
