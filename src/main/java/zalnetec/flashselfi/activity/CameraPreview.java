/*
 * Shows the camera preview in a SurfaceView and, each time the surface changes, restarts the
 * preview on it and resizes the view so the camera image keeps its aspect ratio across the full
 * screen width. It reads geometry that SelfieActivity keeps in static fields (previewSize,
 * displayOrientation, screenWidth) and writes back previewWidth, previewHeight and previewBitmap.
 * The static surfaceReady flag is set in surfaceChanged and cleared in surfaceDestroyed, and
 * SelfieActivity.onResume reads it to start the preview itself when the surface already exists.
 * SelfieActivity keeps the camera field in step, setting it to null on pause and to the reopened
 * camera on resume.
 */
package zalnetec.flashselfi.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

 class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	Camera camera;
	/**
	 * Static, so one flag is shared by every instance; only surfaceChanged sets it, because
	 * surfaceCreated does nothing.
	 */
	static boolean surfaceReady;
	SurfaceHolder holder = getHolder();
	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		holder.addCallback(this);
		// deprecated setting, but required on Android versions prior to 3.0
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (this.holder.getSurface() != null ) {
			surfaceReady = true;
			if (camera != null){
					try {
					camera.stopPreview();
				} catch (Exception e) {
					// ignore: tried to stop a non-existent preview
				}
				try {
						// set preview display, start preview
					 camera.setPreviewDisplay(this.holder);
					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
				FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				// This block runs only once configurePreviewSize has set previewSize; it stops and
				// restarts the preview a second time, then sizes the view from the preview size.
				if (camera != null && SelfieActivity.previewSize != null) {
					try {
						camera.stopPreview();
					} catch (Exception e) {
						// ignore: tried to stop a non-existent preview
					}

					try {
						// set preview display, start preview
						camera.setPreviewDisplay(this.holder);
						camera.startPreview();
					} catch (Exception e) {
						Log.d("SelfieActivity", "Error starting camera preview: "+ e.getMessage());
					}

					// At 90 or 270 degrees the camera width runs along the screen height: a
					// 1920x1080 size on a 1080-wide screen gives 1920*(1080/1080)=1920 px tall,
					// while the other branch gives 1080*(1080/1920)=607 px after truncation.
					if (SelfieActivity.displayOrientation == 90
							|| SelfieActivity.displayOrientation == 270) {

						l.height = (int) (SelfieActivity.previewSize.width * ((float) SelfieActivity.screenWidth
								/ SelfieActivity.previewSize.height));
						l.width = FrameLayout.LayoutParams.MATCH_PARENT;
						SelfieActivity.previewWidth = SelfieActivity.screenWidth;// szerokosc
						SelfieActivity.previewHeight = l.height;
					} else {
						l.height = (int) (SelfieActivity.previewSize.height * ((float) SelfieActivity.screenWidth
								/ SelfieActivity.previewSize.width));
						l.width = FrameLayout.LayoutParams.MATCH_PARENT;
						SelfieActivity.previewWidth = SelfieActivity.screenWidth;
						SelfieActivity.previewHeight = l.height;
					}
					l.gravity = Gravity.CENTER;
					
					SelfieActivity.preview.setLayoutParams(l);

					// The bitmap is sized to the visible preview area, screenWidth by the computed
					// height.
					SelfieActivity.previewBitmap = Bitmap.createBitmap(
							SelfieActivity.screenWidth, l.height,
							Bitmap.Config.RGB_565);
				}
			
			Log.i("SelfieActivity", "surface changed "+w+" x "+h);
			}
		
		}

}
