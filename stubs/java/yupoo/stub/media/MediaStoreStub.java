/*
 * Stand-in for the device's media store (the "media" content provider), which Robolectric lacks.
 * It serves the image rows (_id, _data) of real image files a test adds, opens those files for
 * the thumbnail calls (MediaStore.Images.Thumbnails.getThumbnail loads the image through its
 * content uri), and answers the "scan_file" call with which Android turns a file:// camera output
 * into a content uri for apps targeting API < 30. Tests register it under the "media" authority, e.g.
 * Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY).add(file).
 * Under Robolectric's legacy graphics a thumbnail decodes only with LocalAlbumsTest's
 * ImageDecoder shadow (file descriptors) and the java.io add-opens in the pom's argLine.
 */
package yupoo.stub.media;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

public class MediaStoreStub extends ContentProvider {

	private final List<File> images = new ArrayList<File>();

	/** Adds an image file as the next row; row ids count from 1 in the order added. */
	public MediaStoreStub add(File image) {
		images.add(image);
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Every image row, in the order added, with the asked columns (_id, _data; others null). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] columns = projection != null ? projection : new String[] { "_id", "_data" };
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int i = 0; i < images.size(); i++) {
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				if (columns[c].equals("_id")) {
					row[c] = i + 1L;
				} else if (columns[c].equals("_data")) {
					row[c] = images.get(i).getAbsolutePath();
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	/** "scan_file" (arg: a file path) adds the file as a row and gives back its content uri. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		add(new File(arg));
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM,
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size()));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	/** Opens the file of the image row the uri ends with (content://media/external/images/media/ID). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		long id = ContentUris.parseId(uri);
		if (id < 1 || id > images.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(images.get((int) id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only media store stand-in");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store stand-in");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store stand-in");
	}
}
