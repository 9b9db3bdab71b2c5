package zalnetec.flashselfi.activity;

import android.graphics.PixelFormat;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;

/**
 * Starts the app in Robolectric, its host here, standing in for the phone: one front camera, the
 * launcher activity, and the preview surface that Android's window system would hand over.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** Adds a front camera whose sensor is turned by sensorOrientation degrees, then starts the app. */
	static ActivityController<SelfieActivity> start(int sensorOrientation) {
		CameraInfo front = new CameraInfo();
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = sensorOrientation;
		ShadowCamera.addCameraInfo(0, front);
		ActivityController<SelfieActivity> app = Robolectric.buildActivity(SelfieActivity.class).setup();

		// Robolectric's holder has no Surface; the window system gives the preview one and then
		// reports its size.
		final CameraPreview preview = SelfieActivity.preview;
		final SurfaceHolder fakeHolder = preview.holder;
		final Surface surface = new Surface();
		preview.holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) ->
						method.getName().equals("getSurface") ? surface : method.invoke(fakeHolder, args));
		preview.surfaceChanged(preview.holder, PixelFormat.RGBA_8888, SelfieActivity.screenWidth,
				SelfieActivity.screenHeight);
		return app;
	}

	@Test
	public void run() {
		start(270);
		System.out.println("screen " + SelfieActivity.screenWidth + "x" + SelfieActivity.screenHeight
				+ ", camera preview " + SelfieActivity.previewSize.width + "x" + SelfieActivity.previewSize.height
				+ " turned " + SelfieActivity.displayOrientation + " degrees, laid out at "
				+ SelfieActivity.previewWidth + "x" + SelfieActivity.previewHeight);
	}
}
