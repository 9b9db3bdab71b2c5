/*
 * Runs a full-screen selfie camera: it opens a front-facing camera, picks a preview size matching
 * the screen shape and shows it through CameraPreview. On capture it can first light the screen
 * white at full brightness as a flash, then takes the picture one second later. Captures come from
 * the capture button, the hardware camera key or the ScreenFlashController through
 * onControlAction. readyForCapture blocks new captures until PictureSaveCallback has saved the
 * rotated JPEG into DCIM and restarted the preview. Screen and preview geometry live in static
 * fields that CameraPreview reads and writes. The camera is released in onPause and onDestroy and
 * reopened in onResume, where a shot that fell into a pause is retried.
 */
package zalnetec.flashselfi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import zalnetec.flashselficamera.photography.R;
import zalnetec.flashselfi.controller.ScreenFlashController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SelfieActivity extends Activity implements ScreenFlashController.ControlListener {
	/**
	 * These statics are shared with CameraPreview: onCreate sets screenWidth and screenHeight,
	 * configurePreviewSize sets previewSize, setupDisplayOrientation sets displayOrientation, and
	 * CameraPreview.surfaceChanged fills previewWidth, previewHeight and previewBitmap.
	 */
	static Bitmap previewBitmap = null;
	static int previewWidth;
	static int previewHeight;
	static Camera.Size previewSize;
	static boolean zoomEnabled;
	static boolean zoomSupported;
	static int displayOrientation;
	static int screenWidth;
	static int screenHeight;

	/**
	 * Static so CameraPreview's layout code can resize it; onPause and onResume swap the camera
	 * reference it holds.
	 */
	static CameraPreview preview; // preview surface

	private int maxZoom;

	Camera.Parameters cameraParams;
	private int originalVolume;
	private Resources resources;
	private Rect screenRect;
	private Matrix rotationMatrix;
	private AudioManager audioManager;
	private AlertDialog errorDialog = null;
	private Activity activity;
	private int originalBrightnessMode;
	private FrameLayout screenFlashView;
	private Camera camera; // reference to the camera
	private PictureCallback pictureCallback;
	private ShutterCallback shutterCallback;
	private int cameraId;
	private FrameLayout rootLayout;

	private float zoomLevel = 0.5f;
	ImageView flashButton;
    boolean flashOn = true;
	/**
	 * Cleared when a capture starts and set again only after onPictureTaken finishes, so presses
	 * in between are ignored.
	 */
	protected boolean readyForCapture =true;
	 ScreenFlashController controller;
	 /**
	  * Decode settings for captured JPEGs, filled in onCreate.
	  */
	 BitmapFactory.Options decodeOptions=new BitmapFactory.Options();
	 ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	boolean busy=false;
	/**
	 * Set when TakePictureTask fires while the camera is released; onResume then retries the shot.
	 */
	boolean shotMissed=false;
	/**
	 * Shared by the capture and flash buttons: odd counts act on the activity directly and even
	 * counts go through controller.notifyControl.
	 */
	int clickCount=0;
	/**
	 * Returns the tallest size whose height/width is within 0.1 of the screen's width/height, or
	 * null if none is close or the list is null. Sizes are compared flipped, so on a 1080x1920
	 * screen (ratio 0.5625) 1920x1080 matches exactly while 640x480 (0.75) is skipped.
	 */
	private Camera.Size findBestPreviewSize(List<Camera.Size> sizeList, int rWidth, int rHeight) {
		Camera.Size result = null;
		double screenRatio = (double) rWidth / rHeight;
		if (sizeList == null)
			return null;
		double minDistance = Double.MAX_VALUE;
		// among sizes matching the screen ratio, prefer the tallest one
		for (Camera.Size size : sizeList) {
			double h = (double) size.height / size.width;
			if (Math.abs(h - screenRatio) > 0.1) {
				continue;
			}
			// The distance to Integer.MAX_VALUE shrinks as height grows, so this keeps the largest
			// height; on a tie the first size found stays.
			if (Math.abs(size.height - Integer.MAX_VALUE) < minDistance) {
				result = size;
				minDistance = Math.abs(size.height - Integer.MAX_VALUE);
			}
		}
		return result;
	}
	/**
	 * Creates the controller with this activity as its listener and starts it; onCreate calls this
	 * last, after the buttons are wired.
	 */
	private void startController(){
		 controller =new ScreenFlashController(this, this);
		 controller.start();
	}
	
	//Helper methods
	private File createOutputFile() {
		// Builds DCIM/<app_name>/IMG_yyyyMMdd_HHmmss.jpg and creates the folder if needed,
		// returning null if the folder cannot be made. Two shots in the same second get the same
		// name.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				resources.getString(R.string.app_name));
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");
		// The scan broadcast is sent here, before the caller has written the file.
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(mediaFile);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
		return mediaFile;
	}

	/**
	 * Does nothing while a camera is held. Front-facing cameras are tried until one opens, and
	 * cameraId records it. If none opens, the error dialog is shown.
	 */
	private void openCamera() {
		CameraInfo cam;
		if (camera == null) {// start camera
			cam = new CameraInfo();

			// Front-facing cameras are tried in index order; a RuntimeException from open is
			// logged and the loop moves on.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {

				Camera.getCameraInfo(i, cam);
				if (cam.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					Log.e("SelfieActivity", "Camera open try: id " + i + "  / no. cams " + Camera.getNumberOfCameras());
					try {
						camera = Camera.open(i);
						cameraId=i;
						break;
					} catch (RuntimeException e) {
						Log.e("SelfieActivity", "Camera open failed: " + cam.toString() + "  / " + e.getLocalizedMessage());
					}
				}
			}

			if (camera == null) {
				showCameraError();
			} else {

				// Settings are collected in cameraParams and applied together by setParameters,
				// after configurePreviewSize has added the preview size.
				cameraParams = camera.getParameters();
				zoomSupported = cameraParams.isZoomSupported();
				if(zoomSupported){
					maxZoom=cameraParams.getMaxZoom();
				}
				Log.e("SelfieActivity", "Zoom supp "+zoomSupported);
				if (zoomSupported)
					zoomEnabled = true;
				else
					zoomEnabled = false;


				String whiteBalance = cameraParams.getWhiteBalance();
				if (whiteBalance != null) {
					cameraParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				}

				boolean autoFocusSupported = false;
				// Continuous-video focus is chosen only when the camera lists it; otherwise the
				// default mode is left in place.
				List<String> focusModes = camera.getParameters().getSupportedFocusModes();
				if (focusModes != null  && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					autoFocusSupported = true;
				}
				if (autoFocusSupported) {
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				configurePreviewSize();

				camera.setParameters(cameraParams);
				// Runs after setParameters and relies on cameraId being set by the loop above.
				setupDisplayOrientation();
			}
		}
	}



	/**
	 * Matches the preview to screenWidth and screenHeight, so onCreate must measure the screen
	 * first. Falls back to the first supported size when none matches the ratio; a null list shows
	 * the camera error and leaves previewSize as it was.
	 */
	private void configurePreviewSize() {

		List<Camera.Size> supportedPreviews = cameraParams.getSupportedPreviewSizes();
		Camera.Size size = null;
		if (supportedPreviews == null) {

			showCameraError();
			return;
		} else
		{
			Log.d("SelfieActivity","szukam ust na ekran "+screenWidth+" x "+screenHeight);
			size = findBestPreviewSize(supportedPreviews, screenWidth, screenHeight);
		}
		if (size == null)
			size = supportedPreviews.get(0);

		previewSize = size;

		cameraParams.setPreviewSize(previewSize.width, previewSize.height);

		for(Camera.Size s: supportedPreviews){
			Log.d("SelfieActivity", "sizes "+s.width+" x "+s.height);
		}
		Log.d("SelfieActivity", "sel size "+previewSize.width+" x "+previewSize.height);
	}

	@SuppressWarnings("deprecation")
	private void setupDisplayOrientation() {
		CameraInfo info =new CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		 //rotate the display/preview
	    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }
	    // For a front camera mounted at 270 with the screen at rotation 0: (0+270)%360=270, then
	    // (360-270)%360=90, the second step making up for the mirrored front preview. A back
	    // camera at 90 gives (90-0+360)%360=90.
	    displayOrientation = 0;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    	displayOrientation = (degrees + info.orientation) % 360;
	    	displayOrientation = (360 - displayOrientation) % 360;
	    	} else { 
	        	displayOrientation = (info.orientation - degrees + 360) % 360;
	     }
	     Log.d("Zoomer", "orient: "+displayOrientation);
	     camera.setDisplayOrientation(displayOrientation);
	     // PictureSaveCallback turns saved photos with this matrix: above HONEYCOMB_MR2 it rotates
	     // by -90 and then mirrors horizontally, otherwise it stays identity and photos are saved
	     // as decoded.
	     rotationMatrix=new Matrix();
	     if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
	    	 rotationMatrix.postRotate(-90);
	    	 rotationMatrix.postScale(-1, 1);}

	}
	/** housekeeping */
	private void releaseCamera() {
		// Stop errors are ignored because the preview may not be running. The preview's callback
		// is removed, so CameraPreview gets no surface events until onResume adds it back.
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {}

			camera.setPreviewCallback(null);
			SurfaceHolder previewHolder=preview.getHolder();
			previewHolder.removeCallback(preview);

			camera.release();
			camera = null;
		}
	}

	//Error Dialogs
	private void showCameraError() {
		// The dialog is built on every call but created and shown only the first time, so repeated
		// errors show a single dialog; pressing OK closes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(resources.getString(R.string.error));
		builder.setCancelable(false);
		builder.setMessage(resources.getString(R.string.no_cam));
		builder.setNeutralButton("OK", new ExitDialogListener());
		if (errorDialog == null) {
			Log.i("SelfieActivity", "tworze i pokazuje AlertDialog");
			errorDialog = builder.create();
			errorDialog.show();
			// If a view with this identifier exists in the dialog, its text is centered; otherwise
			// nothing changes.
			int dividerId = getResources().getIdentifier("Sorry!", "id", "android");
			TextView t = errorDialog.findViewById(dividerId);
			if (t != null)
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}
	}

	 /**
	  * OK handler: releases any held camera and finishes the activity.
	  */
	 class ExitDialogListener implements  DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (camera != null)
				releaseCamera();
			Log.i("SelfieActivity", "zamykam activity recznie");
			activity.finish();
		}

	}

	
	/**
	 * Needs an open camera and readyForCapture. With flashOn it switches automatic brightness to
	 * manual, raises window brightness to maximum and shows the white overlay; in every case it
	 * then takes the picture 1000 ms later.
	 */
	protected void startFlashCapture() {
		if (camera != null && readyForCapture) {
			if(flashOn){
			
			try {
				// Automatic mode is switched to manual so the window brightness below takes effect.
				if (originalBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					// we had Automatic mode on => we switch to manual temporarily
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}
			} catch(Exception e) {
				//ignore - we will just use whatever brightness mode was previously set
			}
			
			// put brightness to 1.0 - maximum possible
			WindowManager.LayoutParams l = this.getWindow().getAttributes();
			l.screenBrightness = 1F;
			this.getWindow().setAttributes(l);
			// show bright surface on the whole screen
			screenFlashView.setVisibility(View.VISIBLE);
}
			// The one-second delay lets the white screen appear at full brightness before
			// takePicture runs; readyForCapture is cleared so further presses wait for
			// onPictureTaken.
			Handler handler = new Handler();
			handler.postDelayed(new TakePictureTask(), 1000);
			readyForCapture = false;
		}
	}
	class TakePictureTask implements Runnable {

		public void run() {
			// The camera is released if the activity paused during the delay. onResume then takes
			// the shot.
			if (camera == null) {
				shotMissed = true;
				return;
			}
			camera.takePicture(shutterCallback, null, pictureCallback);      
	 }
	}
	@Override
	public void onControlAction(int action) {
		// Action 0 starts a capture and action 1 toggles flashOn and swaps the button icon; other
		// values are ignored.
		switch (action) {
		case 0:
				startFlashCapture();
			break;
		case 1:
			flashOn=!flashOn;
			if(flashOn){
				flashButton.setImageResource(R.drawable.flash_on);
			}
			else flashButton.setImageResource(R.drawable.flash);
			break;
		}
	}
	@Override
   public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/** Activity Callbacks **/
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		resources = getResources();
		activity = this;
		// Captured frames decode as RGB_565 at full size because inScaled is off; inMutable is set
		// only on HONEYCOMB and later.
		decodeOptions.inPreferredConfig=Bitmap.Config.RGB_565;
		decodeOptions.inPurgeable = true;
		decodeOptions.inScaled=false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			decodeOptions.inMutable=true;}
		if (camera != null) {
			camera.release();
			camera = null;
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// get screen size
		DisplayMetrics metrics = new DisplayMetrics();
		// The screen is measured before openCamera because configurePreviewSize matches the
		// preview to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
			
		}else{
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;}
		
		openCamera();
		
		// The preview is added first and the overlay from surface_zoomer on top, so the buttons
		// and the flash view draw over the camera image.
		rootLayout=new FrameLayout(this);
		preview=new CameraPreview( this, camera);
		@SuppressLint("InflateParams") View overlay=LayoutInflater.from(this).inflate(R.layout.surface_zoomer, null);
		rootLayout.addView(preview);
		rootLayout.addView(overlay);
		setContentView(rootLayout);
		// visible screen area
		screenRect = new Rect(0, 0, screenWidth, screenHeight);
		// -1 marks a mode that could not be read; onPictureTaken then skips restoring it.
		originalBrightnessMode = -1;
		try {
			originalBrightnessMode = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch(Exception e) {
			// ignore - other than setting originalBrightnessMode=-1 there is not much we can do
		}

		pictureCallback = new PictureSaveCallback();
		shutterCallback = new ShutterSoundCallback();
		
		ImageView captureButton = findViewById(R.id.click_photo);
		captureButton.setOnClickListener(new CaptureClickListener());
		ImageView galleryButton=findViewById(R.id.imageView2);
		galleryButton.setOnClickListener(new GalleryOpenListener());
		flashButton=findViewById(R.id.imageView3);
		flashButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickCount+=1;
				if((clickCount%2)==0){
					controller.notifyControl(1);
				}
				else SelfieActivity.this.onControlAction(1);
				
			}
		});
		this.screenFlashView = findViewById(R.id.screenflash);
		
		this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		
		  startController();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
			// Releases the camera and dismisses any error dialog, so the dialog does not outlive
			// the activity.
			releaseCamera();
		
		if (errorDialog != null) 
			errorDialog.dismiss();
		
	}
	@Override
	public void onStart() {
		  super.onStart();
		
	 }
	 @Override
	public void onStop() {
	  super.onStop();
	 }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware camera key starts a capture and is consumed; other keys get the default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_CAMERA){
			startFlashCapture();
		return true;	}
		else {return super.onKeyDown(keyCode, event);}
			
	}
	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
		// camera is null after release, so this keeps surfaceChanged from using the released
		// camera.
		preview.camera = camera;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// openCamera does nothing while a camera is still held, and shows the error dialog if none
		// opens.
		openCamera();
		preview.camera = camera;
		SurfaceHolder previewHolder=preview.getHolder();
		previewHolder.addCallback(preview);
		
		// If the surface survived the pause, surfaceChanged may not run again, so the preview is
		// attached and started here.
		if (preview.surfaceReady && camera != null){
				// The Surface has already been created, tell the camera where
				// to draw the preview.
				try {
					 camera.setPreviewDisplay(preview.holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				camera.startPreview();
		}	
		// A shot lost to a pause is retried one second after resuming, once the camera is open
		// again.
		if (shotMissed && camera != null) {
			shotMissed = false;
			new Handler().postDelayed(new TakePictureTask(), 1000);
		}
	}

	/**
	 * 
	 * Event Handlers
	 */
	 class GalleryOpenListener implements View.OnClickListener{

		public void onClick(View v) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Intent intent = new Intent();
				intent.setType("image/*");

				intent.setAction(Intent.ACTION_VIEW);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException exception) {
					Log.e("Zoomin",	"Can't find activity to handle intent; ignoring", exception);
				}
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
				} catch (ActivityNotFoundException exception) {
					Log.e("Zoomin",	"Can't find activity to handle intent; ignoring", exception);
				}
			}
		}
		
	}
	
	 class CaptureClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clickCount+=1;
			if((clickCount%2)==0)
				controller.notifyControl(0);
				else SelfieActivity.this.onControlAction(0);
		}
	}
	 
	 /*Callbacks*/
	 
	 class PictureSaveCallback implements PictureCallback{
		
		public void onPictureTaken(byte[] data, Camera camera) {

			// The flash is undone only while flashOn is set: the brightness mode is restored only
			// if it changed and was read at start, and the window goes back to system brightness.
			if(flashOn){
			// get brightness to what it was
			try {
				if((originalBrightnessMode != Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE)) && (originalBrightnessMode!=-1)) {
					// set brightness back to what it was
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							originalBrightnessMode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			WindowManager.LayoutParams l = activity.getWindow().getAttributes();
			l.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			activity.getWindow().setAttributes(l);
			// hide bright surface from screen
			screenFlashView.setVisibility(View.INVISIBLE);}
			File pictureFile = createOutputFile();

			// error checking
			if (pictureFile == null) {
				// Capture is re-armed and the preview restarted even when no file could be created.
				Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_LONG).show();
				camera.startPreview();
				readyForCapture = true;
				return;
			}
			try {
				// Decodes with decodeOptions, turns the bitmap with rotationMatrix and writes it
				// as JPEG at quality 100; a false compress result becomes an IOException so the
				// failure toast appears.
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,
						data.length, decodeOptions);
				Bitmap rotBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), rotationMatrix, false);
				FileOutputStream outputStream = new FileOutputStream(
						pictureFile);
				boolean written = rotBmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				outputStream.close();
				if (!written)
					throw new IOException("JPEG not written");
				// trigger media scanner to update Android Gallery
				MediaScannerConnection.scanFile(activity, new String[] {
						pictureFile.getPath() }, new String[] { "image/jpeg" },
						null);
			} catch (IOException e) {
				Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_LONG).show();
			}
			// The camera stops its preview after takePicture, so it must be restarted for the
			// next shot, saved or not.
			camera.startPreview();

			readyForCapture = true;
		
		}
		
}
	 
	 class ShutterSoundCallback implements	ShutterCallback{
		public void onShutter() {
			// Plays the key-click sound effect when the shutter fires.
			audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	}

}
