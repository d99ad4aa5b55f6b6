/*
 * Runs a camera screen: it shows a live preview, saves one JPEG shot to external storage, then
 * offers to upload that file or retake it. onCreate copies the user's details from the launching
 * intent and puts a CameraSurfaceView into the preview frame. The view's surface callbacks open,
 * configure and release the camera. The shot button starts a worker thread that calls takePicture
 * with a handler tied to the main looper. The picture callback writes the file, records its path
 * in filePreviewName and posts to that handler, which swaps the menus and wires the upload and
 * retake buttons.
 */
package com.ellatra.ypdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class YPTakePhotoActivity extends Activity {
    private static String TAG = "TAKE_PHOTO";
    private RelativeLayout takePhotoMenu;
    private RelativeLayout takePhotoAfter;
    private FrameLayout previewFrame;
    private boolean isVibrate;
    /**
     * Built from the launching intent's extras and passed on unchanged to whichever activity is
     * opened next.
     */
    private User currentUser;  
    private Context context;
    private String filePreviewName;
    /**
     * Created during construction on the main thread, so its looper is the main looper; the shot
     * thread borrows that looper to get back onto the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when a shot starts and cleared by whichever comes first, the shot handler or
     * surfaceDestroyed; the null checks stop a second dismiss.
     */
    private ProgressDialog progressDialog;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yp_take_photo);
		
		Bundle extras = super.getIntent().getExtras();
    	currentUser = new User();
    	currentUser.setNickName(extras.getString("nick_name"));
    	currentUser.setUserID(extras.getString("user_id"));
    	currentUser.setUserName(extras.getString("user_name"));
    	currentUser.setAuthToken(extras.getString("auth_token"));	
    	// Not used on this screen beyond being forwarded in every bundle this activity sends.
    	isVibrate = extras.getBoolean("btn_vibrate");
		
		context = getApplicationContext();
		previewFrame = (FrameLayout) findViewById(R.id.take_photo_proview);
		// The camera is not opened here; it stays null until the surface callbacks run
		// surfaceCreated.
		final CameraSurfaceView cameraSurfaceView = new CameraSurfaceView(getApplicationContext());	
		previewFrame.addView(cameraSurfaceView);
		
		takePhotoMenu = (RelativeLayout)findViewById(R.id.take_photo_menu);
		takePhotoAfter = (RelativeLayout)findViewById(R.id.take_photo_after);
		
    	Button btnChooseFile = (Button) findViewById(R.id.btn_choose_photo_first);
    	btnChooseFile.setOnClickListener(new OnClickListener() {	 
            public void onClick(View v) {  
            	Intent intent = new Intent();  
                intent.setClass(YPTakePhotoActivity.this, YPShowAlbumsActivity.class);  
                Bundle bundle = new Bundle();  
                bundle.putString("user_id", currentUser.getUserID());
                bundle.putString("user_name", currentUser.getUserName());
                bundle.putString("nick_name", currentUser.getNickName());
                bundle.putString("auth_token", currentUser.getAuthToken());
                bundle.putBoolean("btn_vibrate", isVibrate);
                intent.putExtras(bundle);  
                startActivity(intent);  
                // Closes this screen, so the album screen replaces it instead of sitting on top of
                // it.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish(); 
            }  
        }); 
    	
    	Button btnTakePhoto = (Button) findViewById(R.id.btn_take_photo_shot);
		btnTakePhoto.setOnClickListener(new OnClickListener() {	 
            public void onClick(View v) {  
                // No camera opened with the surface (busy or unavailable): nothing to shoot with.
                if (cameraSurfaceView.camera == null) {
                	Toast.makeText(context, context.getResources().getString(R.string.error_camera_outof_service), Toast.LENGTH_LONG).show();
                	return;
                }
                progressDialog = ProgressDialog.show(
        				YPTakePhotoActivity.this,  
        				context.getResources().getString(R.string.waiting_progress),
        				context.getResources().
        				getString(R.string.waiting_take_photo_progress), true); 
                // The capture runs off the UI thread; every view change is routed back through
                // shotHandler.
                Thread thread = new Thread() 
        	    {
        	        public void run() 
        	        { 
        	            Looper.prepare();
        	            // shotHandler is bound to the looper of the field handler, which was created on the
        	            // main thread, so handleMessage runs there and may touch views and
        	            // dialogs.
        	            Handler shotHandler = new Handler(handler.getLooper()) 
        	            {
        	                public void handleMessage(Message msg) 
        	                {    	                	
        	                	// hide first menu
        	                	takePhotoMenu.setVisibility(View.GONE);
        	                	// show photo preview page
        	                	takePhotoAfter.setVisibility(View.VISIBLE);
        	                	Button btnPhotoGoUpload = (Button)findViewById(R.id.btn_photo_go_upload);
        	                	// These listeners are set again after every shot; each
        	                	// setOnClickListener call replaces the one from the previous shot.
        	                	btnPhotoGoUpload.setOnClickListener(new OnClickListener() {	 
           	                          public void onClick(View v) {  
           	                        	// Releases the camera before the upload screen starts and
           	                        	// sets the field to null, so the shot button and
           	                        	// surfaceDestroyed see that it is gone.
           	                        	cameraSurfaceView.camera.stopPreview();
           	                    		cameraSurfaceView.camera.release();
           	                    		cameraSurfaceView.camera = null;
           	                    		Intent intent = new Intent();  
           	                            intent.setClass(YPTakePhotoActivity.this, YPUploadPhotoActivity.class); 
           	                            Bundle bundle = new Bundle();  
           	                            bundle.putString("user_id", currentUser.getUserID());
           	                            bundle.putString("user_name", currentUser.getUserName());
           	                            bundle.putString("nick_name", currentUser.getNickName());
           	                            bundle.putString("auth_token", currentUser.getAuthToken());
           	                            bundle.putBoolean("btn_vibrate", isVibrate);
           	                            bundle.putString("upload_file", filePreviewName);
           	                            intent.putExtras(bundle);  
           	                            startActivity(intent); 
           	                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
           	                            Uri picUri = Uri.parse("file://" + filePreviewName);
           	                            Utility.log(TAG, picUri.getPath());
           	                            // Asks the media scanner to index the saved file, so it
           	                            // shows up in the device's gallery.
           	                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, picUri));
           	                         }  
           	                     }); 	// END btnPhotoGoUpload	
        	                	
        	                	Button btnRetakePhoto = (Button)findViewById(R.id.btn_photo_preview);
        	                	btnRetakePhoto.setOnClickListener(new OnClickListener() {	 
             	                          public void onClick(View v) {  
             	                        	  takePhotoMenu.setVisibility(View.VISIBLE);
             	                        	  takePhotoAfter.setVisibility(View.GONE);
             	                        	  // The preview was stopped in the picture callback,
             	                        	  // so it has to be restarted before another shot.
             	                        	  cameraSurfaceView.camera.startPreview();
             	                        	  // delete existing picture
             	                        	  try{
             	                        		  // If the save failed, filePreviewName is null and
             	                        		  // this constructor throws; the catch below absorbs
             	                        		  // that.
             	                        		  File file = new File(filePreviewName);
             	                        		  boolean result = file.delete();
             	                        		  Utility.log(TAG, "delete file "+filePreviewName+" "+result);
             	                        	  } catch (Exception e) {
             	                        		  e.printStackTrace();
             	                        	  }
             	                         } 
             	                     }); 	// END btnRetakePhoto	
        	                	
        	                	if(progressDialog != null){
            	                	progressDialog.dismiss();
            	                	progressDialog = null;
            	                }
        	                }
        	            };  
        	            // shotHandler's message is sent from the picture callback, once filePreviewName
        	            // is set.
        	            cameraSurfaceView.takePicture(shotHandler);
        	            // Quit first, so the loop returns and the thread ends.
        	            Looper.myLooper().quit();
        	            Looper.loop(); 
        	        } 
        	    }; 
        	    thread.start(); 
            }  
        }); 
		
	}
	
	/**
	 * Runs on every start, including a return from another screen, so the shooting menu is always
	 * showing and the after-shot panel is always hidden. A missing SD card only raises a warning.
	 */
	protected void onStart() {
        super.onStart();
        if(!Utility.checkSDCard()){
        	Toast.makeText(this, this.getResources().getString(R.string.error_sdcard_unmounted), Toast.LENGTH_LONG).show();
        }
        takePhotoMenu.setVisibility(View.VISIBLE);
    	takePhotoAfter.setVisibility(View.GONE);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to MobclickAgent; onResume does the same for resume.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * Owns the camera for as long as its surface lives: surfaceCreated opens it, surfaceChanged
	 * configures it and starts the preview, and surfaceDestroyed releases it.
	 */
	private class CameraSurfaceView extends SurfaceView implements
	SurfaceHolder.Callback {

		private Camera camera = null;
		private SurfaceHolder mHolder = null; 

		public CameraSurfaceView(Context context) {

			super(context);

			mHolder = getHolder(); 
			mHolder.addCallback(this); 
			// Push-buffer type lets the camera write preview frames straight into this surface.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Called after surfaceCreated and again on each size change, so the parameters are
		 * reapplied each time.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> supportSize = params.getSupportedPictureSizes();
				// Uses the first size the driver lists; its position in the list depends on the
				// driver.
				Camera.Size s = supportSize.get(0);
				params.setPictureSize(s.width, s.height);
				Display currDisplay = getWindowManager().getDefaultDisplay();   
				// At ROTATION_0 the width and height are swapped, which requests a portrait-shaped
				// preview size.
				if(currDisplay.getOrientation() == Surface.ROTATION_0){
					params.setPreviewSize(height, width);							
				}
				else
					params.setPreviewSize(width, height);
				// The driver takes only a size it lists, so the listed size nearest to that one is used.
				Camera.Size want = params.getPreviewSize();
				Camera.Size near = null;
				// Distance is the sum of the width and height differences. Example: want 480x800;
				// 800x480 scores 320+320=640 and 640x480 scores 160+320=480, so 640x480 wins. On a
				// tie the earlier entry stays, because the test is strict.
				for (Camera.Size size : params.getSupportedPreviewSizes()) {
					if (near == null || Math.abs(size.width - want.width) + Math.abs(size.height - want.height)
							< Math.abs(near.width - want.width) + Math.abs(near.height - want.height)) {
						near = size;
					}
				}
				params.setPreviewSize(near.width, near.height);
				// set focus mode
				List<String> focusModes = params.getSupportedFocusModes();
				if (focusModes != null) {
					int focusModeSize = focusModes.size();
					// Stops at the first listed mode whose string contains the auto value; if none
					// does, the driver's default focus mode stays.
					for(int i=0;i<focusModeSize;i++){
						if (focusModes.get(i).contains(
								Camera.Parameters.FOCUS_MODE_AUTO)) {
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							Utility.log(TAG, "suport auto focus ");
							break;
						}
					}
				}

				// set flash mode
				List<String> flashModes = params.getSupportedFlashModes();
				if (flashModes != null) {
					int flashModeSize = flashModes.size();
					// Same first-match scan as for focus; a null list leaves the flash setting
					// untouched.
					for(int i=0;i<flashModeSize;i++){
						if (flashModes.get(i).contains(
								Camera.Parameters.FLASH_MODE_AUTO)) {
							params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							Utility.log(TAG, "suport FLASH_MODE_AUTO");
							break;
						}
					}
				}
				List<String> whiteBalance = params.getSupportedWhiteBalance();
				if (whiteBalance != null) {
					int whiteBalanceSize = whiteBalance.size();
					// Same scan again for white balance.
					for(int i=0;i<whiteBalanceSize;i++){
						if (whiteBalance.get(i).contains(
								Camera.Parameters.WHITE_BALANCE_AUTO)) {
							params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
							Utility.log(TAG, "suport WHITE_BALANCE_AUTO ");
							break;
						}
					}
				}

				params.setPreviewFormat(params.getPreviewFormat());
				params.setPictureFormat(ImageFormat.JPEG);
				// Sets the highest JPEG quality, which gives the largest file for a given size.
				params.setJpegQuality(100);
				camera.setParameters(params);
				// Applying the parameters first means the preview starts with them in effect.
				camera.startPreview();
			} else {
				// popup messagebox
				Toast.makeText(
						YPTakePhotoActivity.this.getApplicationContext(),
						YPTakePhotoActivity.this.getResources().getString(R.string.error_camera_outof_service),
						Toast.LENGTH_LONG).show();
				Utility.log(TAG, "camera is null in surfaceChanged");
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// The Surface has been created, acquire the camera and tell it
			// where
			// to draw.
			if (camera != null) {
				// Only one open camera handle is allowed, so any earlier one is released before
				// reopening.
				camera.release();
			}
			try {
				// If open throws, the exception is only printed. When there was no earlier camera,
				// the field stays null, and both surfaceChanged and the shot button check for
				// that.
				camera = Camera.open();
				camera.setPreviewDisplay(mHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here frees the camera whenever the surface goes away, for example when the
			// activity leaves the screen.
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			// A released camera delivers no pending picture, so a shot still waiting for one ends
			// here, and the screen comes back on its shooting menu.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		public void takePicture(final Handler shot) {
			// The shutter and raw callbacks are null, so only the JPEG callback runs; it runs
			// after the capture finishes.
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera camera) {
					Log.v(TAG, "Image data received from camera");

					File path = new File(Environment.getExternalStorageDirectory(),"Yupoo"+File.separator+"Camera");
					// The millisecond timestamp gives each shot a new name, so a new shot does not
					// overwrite an older file.
					String fileName = "Yupoo_"+System.currentTimeMillis()+".jpg";
					// A failure to create the folder is only logged; the file open below then
					// fails and goes through the catch.
					if(!path.exists() && !path.mkdirs()){
						Utility.log(TAG, "can not create path");
					}
					FileOutputStream out = null;
					try {
						try {				
							out = new FileOutputStream(new File(path, fileName));
							out.write(data);
							out.flush();					
							out.close();
							// Set only after the write and close succeed, so the path handed on
							// points to a complete file.
							filePreviewName =  path.getAbsolutePath() + File.separator + fileName;
						} catch (Exception e) {
							Utility.log(TAG, e.getMessage());
							// No file was saved, so "go upload" sends none (the upload screen says so).
							filePreviewName = null;
						}
					} finally {
						// Closes the stream when a write threw before the inner close; after a
						// successful write this close repeats the earlier one.
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Stopped only now: stopping the preview during the capture drops this callback.
					camera.stopPreview();
					// Posts to the handler on the main thread, which shows the after-shot panel
					// and dismisses the progress dialog.
					shot.sendEmptyMessage(0);
				}

			});
		}

	}
}
