/*
 * Holds one parsed server status line as immutable fields. parse strips the page's tags and splits
 * the rest into at most seven parts. It fills the constructor in the page's order, so the
 * parameter order, not the field order, must match the page.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * A stream server's metadata as its 7.html page gives it: one line of seven comma-separated values,
 * "current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title".
 * Only MetadataFetchTask makes one.
 */
public final class ShoutcastInfo
{
	/**
	 * Status 0 and an empty title, so the shared instance shows as offline with no song.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the server has a source, shown as online. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;

	private final String songTitle;

	private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The shared "no data" instance. The screens test for it by reference.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** Never null; "" when the server names no song. */
	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads a 7.html page, e.g. "&lt;html&gt;&lt;body&gt;3,1,9,32,2,128,Artist - Song&lt;/body&gt;&lt;/html&gt;".
	 * Returns null when the page is not of that form. The song title may itself hold commas.
	 */
	static ShoutcastInfo parse(String page)
	{
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means a field is missing, so the page is rejected rather than read
		// with defaults.
		if (values.length < 7)
			return null;
		try
		{
			// With the example above: currentListeners 3, status 1, peak 9, max 32, unique 2,
			// bitrate 128 and title "Artist - Song"; any non-numeric count gives null.
			return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
