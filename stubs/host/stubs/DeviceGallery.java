/*
 * Stand-in for the phone's media store, which Robolectric does not have: the images table of
 * content://media/external/images/media, built at each query from the picture folders under the
 * external storage's DCIM folder (one bucket a folder), and queried with the SQL the app gives.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;

public class DeviceGallery extends ContentProvider {
	/** Registers the stand-in as the media store and fills DCIM with the folders of stubs/data/gallery. */
	public static void install() throws IOException {
		Robolectric.buildContentProvider(DeviceGallery.class).create("media");
		File[] albums = new File("stubs/data/gallery").listFiles();
		for (File album : albums) {
			File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album.getName());
			dir.mkdirs();
			for (File picture : album.listFiles())
				Files.copy(picture.toPath(), new File(dir, picture.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT)");
		File[] buckets = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
		if (buckets != null) {
			for (File bucket : buckets) {
				File[] pictures = bucket.listFiles();
				if (pictures == null)
					continue;
				for (File picture : pictures) {
					ContentValues row = new ContentValues();
					row.put(Media.DATA, picture.getAbsolutePath());
					row.put(Media.BUCKET_ID, String.valueOf(bucket.getAbsolutePath().hashCode()));
					row.put(Media.BUCKET_DISPLAY_NAME, bucket.getName());
					db.insert("images", null, row);
				}
			}
		}
		// Every uri reads the whole table here; in the media store a uri ending in an id gives one
		// image.
		return db.query("images", projection, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/image";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw here; the media store accepts them.
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("read only");
	}
}
