/*
 * Queries the MediaStore external images table through a ContentResolver. listBuckets returns one
 * Album per bucket. queryImagePaths returns file paths in one bucket, optionally a window of rows,
 * and skips entries whose file is empty or missing. getImagePath picks a single path by 1-based
 * position. The two queries return null when they get no cursor and close each cursor they open.
 */
package com.melmetro.android.game.yopuzzle.license;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import com.melmetro.android.game.yopuzzle.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class GalleryQuery {

	public static ArrayList<Album> listBuckets(ContentResolver cr) {
		// Prefixing the first column with distinct makes the query return each bucket id and name
		// pair once, rather than once per image.
		String[] projection = new String[] { "distinct " + Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, };
		Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI,
				projection, // Which columns to return
				null, // Which rows to return (all rows)
				null, // Selection arguments (none)
				null // Ordering
				);
		if (cursor == null) {
			return null;
		}

		final ArrayList<Album> buckets = new ArrayList<Album>();
		if (cursor.getCount() == 0) {
			cursor.close();
			return buckets;
		}

		boolean firstfile = cursor.moveToFirst();
		if (firstfile) {
			int index_bucket_id = cursor.getColumnIndex(Media.BUCKET_ID);
			int index_bucket_name = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			do {
				String bucket_id = cursor.getString(index_bucket_id);
				String bucket_name = cursor.getString(index_bucket_name);

				Album a = new Album();
				a.id = bucket_id;
				a.name = bucket_name;

				buckets.add(a);

			} while (cursor.moveToNext());
		}

		cursor.close();

		return buckets;
	}

	public static String getImagePath(ContentResolver cr, String bkt, int idx) {
		// idx is 1-based, so position 5 becomes offset 4.
		ArrayList<String> s = queryImagePaths(cr, bkt, idx - 1, 1);
		if (s == null || s.size() == 0) {
			return null;
		}
		String p = s.get(0);

		long len = new File(p).length();
		if (len < 1) {
			return null;
		}

		return p;
	}

	public static ArrayList<String> queryImagePaths(ContentResolver cr, String bkt, int idx, int limit) {
		final String[] projection = new String[] { Media.DATA, Media.BUCKET_DISPLAY_NAME };

		String where = Media.BUCKET_ID + "=?";
		final String[] selectionArgs = new String[] { bkt };

		String opts = null;
		if (limit > 0) {
			// The limit clause rides on the sort-order argument: rows are ordered by bucket id,
			// then SQLite's LIMIT offset,count applies. idx 4 and limit 1 yield the fifth row.
			opts = String.format(Locale.US, "%s limit %d,%d", Media.BUCKET_ID, idx, limit);
		}

		Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI,
				projection, // Which columns to return
				where, // Which rows to return (the bucket's rows)
				selectionArgs, // Selection arguments (the bucket id)
				opts
				);
		if (cursor == null) {
			return null;
		}

		ArrayList<String> out = new ArrayList<String>();

		boolean firstfile = cursor.moveToFirst();
		if (firstfile) {
			int index_data = cursor.getColumnIndex(Media.DATA);
			do {
				String data = cursor.getString(index_data);
				if (data != null) {
					long len = new File(data).length();
					// File.length is 0 for a missing or empty file, so such rows are skipped and
					// the list can be shorter than limit.
					if (len < 1) {
						continue;
					}
					out.add(data);
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		return out;
	}

}
