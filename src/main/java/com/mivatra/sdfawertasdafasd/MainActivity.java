/*
 * Two string arrays run in parallel: launcher_titles fills the rows, and launcher_classes holds,
 * at the same position, the class name that a tap starts. The two arrays must keep the same length
 * and order.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens and opens the one tapped.
 */
public class MainActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.launcher_row,
				getResources().getStringArray(R.array.launcher_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		startActivity(new Intent().setClassName(this,
				getResources().getStringArray(R.array.launcher_classes)[position]));
	}
}
