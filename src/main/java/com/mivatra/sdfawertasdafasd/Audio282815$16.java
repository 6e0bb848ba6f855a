package com.mivatra.sdfawertasdafasd;

final class Audio282815$16 implements MetadataFetchTask.LoadCallback
    {
        final Audio282815 this$0;
        final AudioItem val$item;

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo)
        {
            this$0.displayTrackInfo(val$item, shoutcastinfo);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the message in errorHtml; all other codes are ignored.
            switch(i)
            {
            case -3:
            case -1:
                this$0.errorHtml = s;
                break;

            default:
                break;
            }
        }

        Audio282815$16(Audio282815 audio282815, AudioItem audioitem)
        {
            this$0 = audio282815;
            val$item = audioitem;
        }
    }
