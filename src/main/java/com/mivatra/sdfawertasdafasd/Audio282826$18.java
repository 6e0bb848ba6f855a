package com.mivatra.sdfawertasdafasd;

final class Audio282826$18 implements Runnable
{
	final AudioItem val$item;

	Audio282826$18(Audio282826 p_audio, AudioItem p_item)
	{
		this$0 = p_audio;
		val$item = p_item;
	}

	@Override
	public void run()
	{
		// Same as a track-info callback with no info: text fields blank, category kept. Here
		// access$5300 runs before the fields are set.
		this$0.removeDialog(3);
		Audio282826.access$5100(this$0);
		Audio282826.access$5300(this$0);
		this$0.editFilename = val$item.filename;
		this$0.editTitle = "";
		this$0.editArtist = "";
		this$0.editAlbum = "";
		this$0.editDescription = "";
		this$0.editCategory = val$item.category;
		Audio282826.access$4900(this$0);
		this$0.editing = true;
		this$0.showDialog(2);
	}

	final Audio282826 this$0;
}
