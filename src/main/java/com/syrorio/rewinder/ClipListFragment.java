/*
 * Shows the clips recorded in the editor as list rows, each a thumbnail beside a title. The
 * adapter is created anew each time the fragment's view is created and is published in a static
 * field, so code that adds rows reaches the adapter of the most recently created view. Rows added
 * to an earlier adapter are not carried over.
 */
package com.syrorio.rewinder;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The list of recorded clips beside the editor. The adapter is static: ClipEditorFragment adds a
 * row for each clip it records.
 */
public class ClipListFragment extends ListFragment {

	public static ClipAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adapter = new ClipAdapter(getActivity());
		setListAdapter(adapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Reuses a recycled row view when one is given, so a row is inflated only when none can be
	 * reused.
	 */
	static class ClipAdapter extends ArrayAdapter<Clip> {
		Activity activity;

		ClipAdapter(Activity activity) {
			super(activity, R.layout.list_item_jiggle_movie, new ArrayList<Clip>());
			this.activity = activity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null)
				row = activity.getLayoutInflater().inflate(R.layout.list_item_jiggle_movie, parent, false);

			// The clip at this position supplies the row's bitmap and title.
			Clip clip = getItem(position);
			((ImageView) row.findViewById(R.id.clipImage)).setImageBitmap(clip.imgBitmap);
			((TextView) row.findViewById(R.id.text)).setText(clip.title);
			return row;
		}
	}
}
