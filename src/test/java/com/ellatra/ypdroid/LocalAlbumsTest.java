/*
 * Seeds three real JPEGs in two external-storage folders, registers them with a stub media store,
 * and walks from the main screen's camera tab to the album list, into one album's photo grid, and
 * on to the upload screen. Each image has its own width (64, 32 and 40), so shownWidth can prove
 * which file a cell's bitmap came from. FdImageDecoder is installed for the whole class through
 * @Config, because the media store hands thumbnails over as file descriptors.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;

import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellatra.ypdroid.utils.LocalAlbum;

import yupoo.stub.media.MediaStoreStub;

/** Device images grouped by folder into local albums; an image opens the upload screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalAlbumsTest.FdImageDecoder.class)
public class LocalAlbumsTest extends AppTestSupport {

	/**
	 * Robolectric's legacy ImageDecoder cannot read a file descriptor (SDK 35's nCreate(fd, ...)),
	 * which is how the media store hands a thumbnail over; this reads the descriptor as a stream.
	 */
	@Implements(ImageDecoder.class)
	public static class FdImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
				ImageDecoder.Source src) {
			// Wraps the descriptor in a stream and delegates to the stream overload with an 8 KB
			// scratch buffer; the length argument is not passed on because the stream is read as
			// it is.
			return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
		}
	}

	/** Writes a small real JPEG of the given width (4:3) at the path under external storage. */
	static File jpeg(String path, int width) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// Creates nested folders such as DCIM/Camera; the return value is not checked.
		f.getParentFile().mkdirs();
		// The height is width * 3 / 4 in integer arithmetic: 64 gives 48, 40 gives 30, and 32
		// gives 24.
		ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Width of the bitmap a list cell's image view shows. */
	private static int shownWidth(View cell, int imageId) {
		// The cast assumes that the image view holds a BitmapDrawable once getView returns.
		return ((BitmapDrawable) ((ImageView) cell.findViewById(imageId)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void foldersBecomeAlbumsAndAnImageOpensUpload() throws Exception {
		// External storage is reported as mounted before any file is written or listed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File a = jpeg("DCIM/Camera/a.jpg", 64), c = jpeg("Pictures/c.jpg", 32), b = jpeg("DCIM/Camera/b.jpg", 40);
		// Registered in the order a, c, b, so the Camera folder holds a before b; the width checks
		// below rely on that order.
		Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY).add(a).add(c).add(b);

		YPMainActivity main = CameraAndUploadTest.cameraTab();
		main.findViewById(R.id.btn_explore_local_albums).performClick();
		Intent toAlbums = nextStarted(main);
		assertEquals(YPShowAlbumsActivity.class.getName(), toAlbums.getComponent().getClassName());

		YPShowAlbumsActivity albums = launch(toAlbums);
		ListView list = albums.findViewById(R.id.local_albums_listview);
		// Two folders give two albums: Camera with two images, then Pictures.
		assertEquals(2, list.getAdapter().getCount());
		LocalAlbum camera = (LocalAlbum) list.getAdapter().getItem(0);
		assertEquals("Camera", camera.getAlbumTitle());
		assertEquals(2, camera.getImages().size());
		assertEquals("Pictures", ((LocalAlbum) list.getAdapter().getItem(1)).getAlbumTitle());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(64, shownWidth(row, R.id.album_cover_image)); // cover: the folder's first image
		list.performItemClick(row, 0, 0);
		Intent toPhotos = nextStarted(albums);
		assertEquals(YPShowAlbumPhotosActivity.class.getName(), toPhotos.getComponent().getClassName());

		YPShowAlbumPhotosActivity photos = launch(toPhotos);
		assertEquals("Camera", ((TextView) photos.findViewById(R.id.local_photos_album)).getText().toString());
		GridView grid = photos.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(1, null, grid);
		// Position 1 of the Camera grid is b, which is 40 pixels wide.
		assertEquals(40, shownWidth(cell, R.id.image_photo_item_id));
		photos.findViewById(R.id.btn_local_photo_back).performClick();
		// The back button starts the album list again instead of only finishing.
		assertEquals(YPShowAlbumsActivity.class.getName(), nextStarted(photos).getComponent().getClassName());
		grid.performItemClick(cell, 1, grid.getAdapter().getItemId(1));
		Intent toUpload = nextStarted(photos);
		assertEquals(YPUploadPhotoActivity.class.getName(), toUpload.getComponent().getClassName());
		// The upload screen receives the tapped image's absolute path in "upload_file".
		assertEquals(b.getAbsolutePath(), toUpload.getStringExtra("upload_file"));
	}
}
