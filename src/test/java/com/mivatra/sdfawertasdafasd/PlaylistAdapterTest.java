/*
 * Builds a three-track playlist from one screen's resource arrays and binds it through
 * PlaylistAdapter into a RecyclerView laid out at a fixed 480 by 800 size. It then checks that
 * rows show the track titles, that only the current track's row is activated and that tapping a
 * row reports its position. The item-click listener writes into the selected field, which the test
 * reads after the click.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	/**
	 * Starts at -1 so that a click which never reaches the listener leaves a value no row can
	 * have.
	 */
	private int selected = -1;

	@Test
	public void rowsShowTheTracksMarkTheCurrentOneAndReportTaps() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The key is set before fromResources is called, so the built playlist carries it.
		expander.key = "Audio282724/playlist_768762_703316_282724";
		Playlist playlist = expander.fromResources(context, R.array.Audio282724_track_files, R.array.Audio282724_track_titles,
				R.array.Audio282724_track_descriptions, R.array.Audio282724_track_types).build();
		// Index 1 makes the second row the current one, which leaves row 2 as a row that is not
		// current.
		playlist.setCurrentIndex(1);
		PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onTrackSelected(int position) {
				selected = position;
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateTrackContextMenu(ContextMenu menu, int position) {
			}
		}, playlist, R.layout.audio_list_row_audio282724);

		RecyclerView recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		// Measure and layout must both run before getChildCount, because until then the
		// RecyclerView has created no rows; the 800-pixel height is expected to fit all three.
		recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recyclerView.layout(0, 0, 480, 800);

		assertEquals(3, recyclerView.getChildCount());
		View row = recyclerView.getChildAt(2);
		assertEquals("Track 3", ((TextView) row.findViewById(R.id.track_title)).getText().toString());
		// Only the current track, index 1, has an activated row.
		assertTrue(recyclerView.getChildAt(1).isActivated());
		assertFalse(row.isActivated());
		// The click on row 2 must reach onTrackSelected with that row's adapter position.
		row.performClick();
		assertEquals(2, selected);
	}
}
