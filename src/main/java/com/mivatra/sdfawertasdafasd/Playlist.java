/*
 * Tracks stay in their list order, and a separate list holds the shuffled order of positions.
 * currentIndex always names a position in items, never a place in the shuffled order, so previous
 * and advance map it to its place in playOrder(), step there and map back. PlaylistExpander
 * collects AudioItems from resource arrays, and build() copies them into a new playlist.
 * PlaylistLoader converts between a playlist and a JSON file in app-private storage. Both nested
 * classes write the private items and currentIndex directly.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. Built by
 * PlaylistExpander, saved and read back by PlaylistLoader. Screens and the audio service share one
 * instance, so an index moved by either is seen by both.
 */
public class Playlist {

	/** The track_types word of an entry that lists several tracks, separated by LIST_SEPARATOR. */
	public static final String LIST_TYPE = "list";
	/**
	 * split() takes a regex, and '|' is a regex metacharacter, so expand escapes it with a
	 * backslash: "a|b" splits into "a" and "b".
	 */
	public static final String LIST_SEPARATOR = "|";

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the list moves on: MANUAL for the next button, TRACK_COMPLETED when a track ended (which
	 * stays on the track under RepeatMode.ONE_TRACK).
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_COMPLETED
	}

	/** The key "AudioN/playlist_..."; two lists with the same id are the same playlist. */
	public String id;
	public String name;
	/** Asset folder of the tracks; build() makes it the id unless one was given. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String created;
	public String modified;
	public String author;
	public String description;
	/** When the tracks were expanded (epoch ms); the saved file keeps it, so age counts from it. */
	public long expandedAt;
	/** The service's state when the list was last handed to it; screens save its name. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Filled only when the playlist is created, by build() or getPlaylist(); no method of this
	 * class adds or removes tracks afterwards.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The positions in the order SHUFFLE plays them; items keep the order the rows show. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 only for an empty list: build() and getPlaylist() start any non-empty list at 0, and
	 * setCurrentIndex rejects invalid positions. advance() sets it to -1 for a moment while it
	 * reshuffles.
	 */
	private int currentIndex = -1;

	/**
	 * Not public, so code outside the package gets a playlist from build() or getPlaylist().
	 */
	Playlist() {
	}

	public int size() {
		return items.size();
	}

	/** The track at a position, or null for a position that is not valid. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current track's position, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Moves the current track; a position that is not valid is not applied. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with AudioItem.isSameTrack, not equals; if a track appears twice, the first
			// position is returned.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri matches nothing and returns -1 without looking at any item.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Steps back one track in the play order. Before the first track it wraps to the last under
	 * ALL_TRACKS and stays otherwise. Returns whether the current track changed.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> playOrder = playOrder();
		// -1 when currentIndex is not in the play order, as when it is -1.
		int place = playOrder.indexOf(currentIndex);
		if (place > 0) {
			currentIndex = playOrder.get(place - 1);
		} else if (place < 0 || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(items.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Steps forward one track in the play order. A completed track is played again under ONE_TRACK.
	 * After the last track it wraps to the first under ALL_TRACKS (in a new order in SHUFFLE mode)
	 * and stays otherwise. Returns whether there is a track to play next.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// currentIndex >= 0 keeps a list with no current track from reporting a repeat.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
			return true;
		}
		List<Integer> playOrder = playOrder();
		int place = playOrder.indexOf(currentIndex);
		// With no current track place is -1, so this picks the first in play order. With three
		// tracks, place 2 is the last and falls through to the repeat check.
		if (place < items.size() - 1) {
			currentIndex = playOrder.get(place + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Cleared first so shuffle() pins no track to the front, and the track just
				// finished may come up anywhere in the new order.
				currentIndex = -1;
				shuffle();
			}
			// Position 0 when sequential, or the first of the new random order when shuffled.
			currentIndex = playOrder().get(0);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Makes a new random play order for SHUFFLE mode, the current track first, so that stepping
	 * forward plays every other track once. The tracks keep their positions.
	 */
	public void shuffle() {
		// Rebuilt from scratch: every position but the current one is shuffled, then the current
		// one goes back in front. With 4 tracks and current 2, [0, 1, 3] may shuffle to [3, 0, 1],
		// giving [2, 3, 0, 1].
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		// When currentIndex is -1, no track is pinned and all positions are shuffled.
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
	}

	/** The positions in play order: the shuffled order in SHUFFLE mode, else 0, 1, 2 and so on. */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A size mismatch means no order was built for these tracks yet, as when a list built
			// sequential is later switched to SHUFFLE; it is then built around the current track.
			if (order.size() != items.size()) {
				shuffle();
			}
			// Returns the field itself, so changes a caller makes to it change the play order.
			return order;
		}
		// A new list on each call in SEQUENTIAL mode, so nothing done to it persists.
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			positions.add(i);
		}
		return positions;
	}

	/** Same logical playlist: the same id (another instance, e.g. one read back from its file). */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** True only for this very instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same playlist with its tracks in the same positions and the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (!isSameAs(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		// Shuffled lists must have the same random order. Calling playOrder() on other may build
		// its shuffled order as a side effect.
		return playOrder().equals(other.playOrder());
	}

	/**
	 * Whether the screen's track arrays hold an entry that the playlist manager must expand (type
	 * LIST_TYPE) rather than a list built at once from the arrays.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		String[] trackTypes = context.getResources().getStringArray(trackTypesResId);
		for (String trackType : trackTypes) {
			// Only an exact, case-sensitive LIST_TYPE type counts.
			if (LIST_TYPE.equals(trackType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Kept by the screens next to their comparison of lists; a comparison needs no preparation.
	 */
	public static void prepare() {
	}

	/**
	 * Builds a Playlist: a seed (key, source, modes and owner only), a list from the screen's four
	 * track arrays, or the playlist manager's expansion of them.
	 */
	public static class PlaylistExpander {

		private enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String key;
		public String name;
		public String folder;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String created;
		public String modified;
		public String author;
		public String description;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so that a cancel() from another thread is seen by the loop in expand before its
		 * next entry.
		 */
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
			ownerClassName = context.getClass().getName();
		}

		/**
		 * ownerClassName stays null with this constructor.
		 */
		public PlaylistExpander(String id, String name) {
			this.key = id;
			this.name = name;
		}

		/** Adds the tracks of the four parallel arrays (files, titles, descriptions, types). */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per entry; an entry of type LIST_TYPE adds one track per part of its
		 * file, title and description. Stops early once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only the first expand moves PENDING to RUNNING. A later expand on a DONE expander
			// still adds its tracks and leaves the state DONE. A cancelled expander adds nothing.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// files sets the number of entries; the other arrays may be shorter, since part()
			// fills missing values with empty strings.
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				String title = part(titles, i);
				String description = part(descriptions, i);
				String trackType = part(trackTypes, i);
				if (LIST_TYPE.equals(trackType)) {
					// For file "a.mp3|b.mp3", title "A|B" and description "", this gives two
					// tracks titled A and B, both with empty descriptions, since "".split yields
					// one empty part. Type.of gets null for the type and the part's own file.
					String[] parts = files[i].split("\\" + LIST_SEPARATOR);
					String[] partTitles = title.split("\\" + LIST_SEPARATOR);
					String[] partDescriptions = description.split("\\" + LIST_SEPARATOR);
					for (int j = 0; j < parts.length; j++) {
						items.add(new AudioItem(parts[j], part(partTitles, j), part(partDescriptions, j),
								AudioItem.Type.of(null, parts[j])));
					}
				} else {
					items.add(new AudioItem(files[i], title, description, AudioItem.Type.of(trackType, files[i])));
				}
			}
			// A cancel mid-way leaves the state CANCELLED, and the tracks added before it stay in
			// items.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		private static String part(String[] values, int index) {
			// A null array, an index past its end or a null entry all give "".
			return (values != null && index < values.length && values[index] != null) ? values[index] : "";
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.name = name;
			// Without a folder, the key serves as the folder.
			playlist.folder = (folder != null) ? folder : key;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.created = created;
			playlist.modified = modified;
			playlist.author = author;
			playlist.description = description;
			// Stamped at build time, not when expand ran.
			playlist.expandedAt = System.currentTimeMillis();
			playlist.items.addAll(items);
			// Starts at the first track, so the shuffle below puts that track first in the order.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Reads a playlist from its file (load, then getPlaylist) or writes one (save). A load is
	 * cancelled by setting state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Public and volatile so another thread can write CANCELLED; setState never overwrites
		 * that value.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the saved tracks were expanded (epoch ms), or the file's time if it does not say. */
		public long lastModified;

		private final Playlist playlist;
		/**
		 * Set only by a load whose text parsed; it stays null after a failed parse, so getPlaylist
		 * then returns null.
		 */
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Opens the file in the app's files folder. A missing file throws FileNotFoundException,
		 * other read errors IOException; a file that is no playlist leaves the loader failed.
		 */
		public void load(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			// Opened after the state is set, so a missing file leaves the state RUNNING when
			// FileNotFoundException propagates.
			InputStream in = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// The check comes after each read, so a cancel stops the copy one block later. The
				// partial text is still parsed, but setState keeps the state CANCELLED whatever
				// the outcome.
				while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A saved expandedAt wins; a file without it uses the file's modification time in
				// ms.
				lastModified = json.optLong("expandedAt", context.getFileStreamPath(fileName).lastModified());
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
			} finally {
				in.close();
			}
		}

		/** The playlist read by load, or null if none was read. */
		public Playlist getPlaylist(Context context) throws IOException {
			if (json == null) {
				return null;
			}
			try {
				Playlist result = new Playlist();
				// optString with a null fallback gives null for a missing key, which is how save()
				// leaves out null fields.
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				// A file without a folder takes the id as its folder, as build() does.
				result.folder = json.optString("folder", result.id);
				// An unknown source name makes valueOf throw IllegalArgumentException, which is
				// rethrown below as IOException.
				result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
				result.created = json.optString("created", null);
				result.modified = json.optString("modified", null);
				result.author = json.optString("author", null);
				result.description = json.optString("description", null);
				result.expandedAt = lastModified;
				// tracks is required: without it getJSONArray throws JSONException, reported as
				// IOException.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					String uri = track.optString("uri", null);
					AudioItem item = new AudioItem(uri, track.optString("title", ""), track.optString("description", ""),
							AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					item.category = track.optString("category", null);
					result.items.add(item);
				}
				// Starts at the first track, then applies the saved position only if it is valid;
				// optInt gives 0 when it is missing. A saved 5 in a 3-track list leaves 0.
				result.currentIndex = result.items.isEmpty() ? -1 : 0;
				result.setCurrentIndex(json.optInt("currentIndex"));
				return result;
			} catch (JSONException e) {
				throw new IOException(e);
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the constructor's playlist to the file in the app's files folder. */
		public void save(Context context, String fileName) throws IOException {
			// Uses the playlist passed to the constructor; a loader made with no playlist throws
			// NullPointerException below.
			setState(LoaderState.RUNNING);
			try {
				// Shuffle and repeat modes are neither written here nor read by getPlaylist, so a
				// loaded playlist has the defaults SEQUENTIAL and OFF.
				JSONObject out = new JSONObject();
				// put with a null value stores no key, so null fields are left out of the file.
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("folder", playlist.folder);
				out.put("source", playlist.source.name());
				out.put("created", playlist.created);
				out.put("modified", playlist.modified);
				out.put("author", playlist.author);
				out.put("description", playlist.description);
				out.put("expandedAt", playlist.expandedAt);
				// A position in items, not in the shuffled order, which is what getPlaylist
				// restores with setCurrentIndex.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("category", item.category);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any file of the same name.
				OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				// Not reached when the write throws IOException, which leaves the state RUNNING.
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		private void setState(LoaderState newState) {
			// Once CANCELLED, the state never changes again.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
