package com.mivatra.sdfawertasdafasd;

/**
 * Fallback when no track info is fetched. It takes the same steps as the info callback, but leaves
 * artist, album, year and comment blank.
 */
final class Audio282866$18 implements Runnable {
final Audio282866	outer;
final AudioItem		val$item;

Audio282866$18(Audio282866 this$0, AudioItem paramAudioItem)
  {
    this.outer = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio282866.access$5100(this.outer);
    // Here access$5300 runs before the fields are filled, not after as in the info callback.
    Audio282866.access$5300(this.outer);
    this.outer.trackTitle = this.val$item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackComment = "";
    this.outer.trackPath = this.val$item.path;
    Audio282866.access$4900(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
