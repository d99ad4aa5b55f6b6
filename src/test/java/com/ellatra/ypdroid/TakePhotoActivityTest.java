/*
 * Exercises YPTakePhotoActivity with a camera shadow that behaves like hardware, then checks
 * retake, upload, leaving mid-shot, a busy camera and the album shortcut. openCamera runs before
 * each test: it builds the activity with the extras it reads and replays the surface callbacks so
 * the preview starts. shoot clicks the shutter, lets the delayed picture arrive and returns the
 * single saved file.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/** The in-app camera (nothing in the app starts it: built with the extras it reads). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakePhotoActivityTest.DeviceCamera.class)
public class TakePhotoActivityTest extends AppTestSupport {

	/**
	 * Robolectric's camera, but as on a device: it may be busy, it refuses a preview size it does
	 * not list, the picture comes later, and stopPreview drops it.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static because the shadowed open is static; it outlives a test, so whoever sets it must
		 * reset it, as shotWithBusyCameraOnlyWarns does in its finally.
		 */
		static boolean busy;
		@RealObject Camera real;
		/**
		 * The pending JPEG callback from the last takePicture; null means no picture is due.
		 */
		Camera.PictureCallback jpeg;

		@Implementation
		protected static Camera open() {
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open();
		}

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			// A preview size the parameters do not list is refused, so the activity must pick one
			// from the supported sizes.
			if (!params.getSupportedPreviewSizes().contains(params.getPreviewSize())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(params);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			this.jpeg = jpeg;
			// Delivery is posted 500 ms ahead on the main looper and rechecks jpeg when it runs,
			// so a stopPreview in between drops the picture.
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				if (this.jpeg != null) {
					this.jpeg.onPictureTaken(new byte[0], real);
				}
			}, 500);
		}

		@Implementation
		protected void stopPreview() {
			jpeg = null;
			super.stopPreview();
		}
	}

	private ActivityController<YPTakePhotoActivity> controller;
	private YPTakePhotoActivity camera;
	private FakeSurfaceHolder holder;

	@Before
	public void openCamera() {
		// External storage is reported mounted so the shot can be written under Yupoo/Camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YPTakePhotoActivity.class)
				.putExtra("user_id", "1001").putExtra("user_name", "tester").putExtra("nick_name", "Tester")
				.putExtra("auth_token", "tester-token").putExtra("btn_vibrate", true);
		controller = Robolectric.buildActivity(YPTakePhotoActivity.class, intent).setup();
		camera = controller.get();
		SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(R.id.take_photo_proview)).getChildAt(0);
		holder = shadowOf(preview).getFakeSurfaceHolder();
		createSurface();
	}

	private void createSurface() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Replays what a real surface sends: created first, then a changed event with a format and
		// an 800 by 480 size.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
	}

	/** Shoots and returns the one file now under Yupoo/Camera. */
	private File shoot() {
		Set<Thread> before = threads();
		camera.findViewById(R.id.btn_take_photo_shot).performClick();
		assertWorkersEnded(before);
		View after = camera.findViewById(R.id.take_photo_after);
		assertEquals(View.GONE, after.getVisibility()); // until the picture comes
		// One second covers the 500 ms delay DeviceCamera puts before the picture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, after.getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.take_photo_menu).getVisibility());
		File[] shots = new File(Environment.getExternalStorageDirectory(), "Yupoo/Camera").listFiles();
		// Exactly one file: a retake must have deleted the previous shot, and an abandoned shot
		// must have written nothing.
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().matches("Yupoo_\\d+\\.jpg"));
		return shots[0];
	}

	@Test
	public void shotIsRetakenOrUploaded() {
		File first = shoot();
		camera.findViewById(R.id.btn_photo_preview).performClick();
		// Retake deletes the saved file and returns to the shot menu.
		assertFalse(first.exists());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.take_photo_menu).getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.take_photo_after).getVisibility());

		File second = shoot();
		camera.findViewById(R.id.btn_photo_go_upload).performClick();
		Intent upload = nextStarted(camera);
		assertEquals(YPUploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(second.getPath(), upload.getStringExtra("upload_file"));
	}

	@Test
	public void leavingBeforeThePictureComesEndsTheShot() {
		Set<Thread> before = threads();
		camera.findViewById(R.id.btn_take_photo_shot).performClick();
		assertWorkersEnded(before);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Home before the picture: the surface goes and the camera is released, so no picture comes
		controller.pause().stop();
		// Destroying the surface by hand mirrors what the platform does when the activity goes to
		// the background.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		controller.restart().resume();
		createSurface();
		// Idling past the 500 ms delay shows the abandoned picture never arrives: the dialog
		// closes, and shoot below still finds a single file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.take_photo_menu).getVisibility());
		shoot();
	}

	@Test
	public void shotWithBusyCameraOnlyWarns() {
		DeviceCamera.busy = true;
		try {
			// Rebuilds the activity while open throws, so both the surface change and the shutter
			// meet an unavailable camera.
			openCamera();
		} finally {
			DeviceCamera.busy = false;
		}
		camera.findViewById(R.id.btn_take_photo_shot).performClick();
		// No progress dialog appears when the camera could not be opened.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, ShadowToast.shownToastCount()); // on surface change and on the shot
		assertEquals("The camera is not available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chooseFileOpensAlbums() {
		camera.findViewById(R.id.btn_choose_photo_first).performClick();
		assertEquals(YPShowAlbumsActivity.class.getName(), nextStarted(camera).getComponent().getClassName());
		// The camera screen finishes once the album list is started.
		assertTrue(camera.isFinishing());
	}
}
