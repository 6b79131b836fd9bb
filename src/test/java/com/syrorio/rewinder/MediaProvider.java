/*
 * Answers media-store queries from a static map of URIs to paths that tests fill. A query returns
 * a one-column DATA cursor holding the path, or a cursor with no rows for an unknown URI. Inserts
 * go into the same map, and delete, update and getType do nothing.
 */
package com.syrorio.rewinder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/** The device's media provider for a run: each row's DATA is a file's path. */
public class MediaProvider extends ContentProvider {

	static Map<Uri, String> rows = new HashMap<Uri, String>();

	static Uri add(Uri table, String path) {
		// Ids count rows across all tables together, and the map is not cleared here, so each
		// added URI is new even across tests.
		Uri uri = ContentUris.withAppendedId(table, rows.size() + 1);
		rows.put(uri, path);
		return uri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		if (rows.containsKey(uri))
			c.addRow(new Object[] { rows.get(uri) });
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return add(uri, values.getAsString(MediaStore.MediaColumns.DATA));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
