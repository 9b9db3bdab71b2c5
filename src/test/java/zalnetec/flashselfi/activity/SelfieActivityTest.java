/*
 * Robolectric tests that start SelfieActivity through Launch.start, press its views or send it the
 * camera key, and check the camera, the layout, the flash overlay and the photos written to the
 * album folder. Shadows stand in for hardware: ClickCountingAudio counts shutter sounds in every
 * test, and JpegCamera, where a test asks for it, hands the activity a JPEG made by the test. The
 * tests read SelfieActivity's static fields (preview, previewSize, screen and preview sizes),
 * which keep their values from one launch to the next, and clearAlbum resets the counter and the
 * album before each test. After a press, the main looper is idled so posted work runs, and
 * waitForShot moves its clock on by a second so a delayed capture fires.
 */
package zalnetec.flashselfi.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import zalnetec.flashselficamera.photography.R;

/**
 * ClickCountingAudio is shadowed for every test; the tests with their own Config also shadow
 * Camera with JpegCamera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SelfieActivityTest.ClickCountingAudio.class })
public class SelfieActivityTest {

	/** Counts the sound effects played, on top of Robolectric's AudioManager. */
	@Implements(AudioManager.class)
	public static class ClickCountingAudio extends ShadowAudioManager {
		/**
		 * Static, so the count covers every AudioManager shadow; clearAlbum sets it back to zero.
		 */
		static int clicks;

		@Implementation
		protected void playSoundEffect(int effectType) {
			// Counts instead of playing, so each sound effect adds exactly one.
			clicks++;
		}
	}

	/** Stops the preview and hands the picture callback a JPEG of the test's making, as a camera would. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Set by a test before launch; failedSaveIsShownAndPreviewRestarts uses an empty array.
		 */
		static byte[] jpeg;
		/**
		 * The shadowed Camera, passed to the callback as the camera that took the picture.
		 */
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpegCallback) {
			// Stopping the preview as a real camera does lets tests check that the activity
			// restarts it; the shutter and raw callbacks are never called, and the JPEG callback
			// runs before takePicture returns.
			stopPreview();
			jpegCallback.onPictureTaken(jpeg, real);
		}
	}

	private SelfieActivity activity;
	// Tests count photos by listing this folder.
	private final File album = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "FlashSelfi");

	@Before
	public void clearAlbum() {
		ClickCountingAudio.clicks = 0;
		// listFiles gives null while the folder doesn't exist, and then the loop is skipped.
		File[] old = album.listFiles();
		if (old != null)
			for (File f : old)
				f.delete();
	}

	private static void addBackCamera(int id) {
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(id, back);
	}

	// Opening camera 0 fixes the Parameters object the activity will later get, so values set on
	// it before launch take effect; releasing it lets the launch open the camera again.
	private Camera.Parameters cameraParameters() {
		// Robolectric keeps one Parameters object for each camera id, from its first opening on.
		Camera c = Camera.open(0);
		Camera.Parameters params = c.getParameters();
		c.release();
		return params;
	}

	private ActivityController<SelfieActivity> launch(int sensorOrientation) {
		ActivityController<SelfieActivity> app = Launch.start(sensorOrientation);
		// Kept so the view and key helpers work on the latest launch.
		activity = app.get();
		return app;
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		// Runs whatever the click posted to the main looper before the test asserts on its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pressCameraKey() {
		// The key must be consumed, so dispatchKeyEvent has to return true.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
	}

	private void waitForShot() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private int shownIcon() {
		ImageView flash = activity.findViewById(R.id.imageView3);
		// Identifies the icon by the resource it was loaded from, so it can be compared with
		// R.drawable ids.
		return shadowOf(flash.getDrawable()).getCreatedFromResId();
	}

	private int flashVisibility() {
		return activity.findViewById(R.id.screenflash).getVisibility();
	}

	private int scanRequests() {
		int n = 0;
		// Counts only scan-file broadcasts; any other broadcast is ignored.
		for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents())
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
				n++;
		return n;
	}

	private File[] photos() {
		File[] files = album.listFiles();
		// An empty array when the folder is missing, so length checks need no null test.
		return files == null ? new File[0] : files;
	}

	@Test
	public void launchOpensFrontCameraAndShowsOverlay() {
		// A back camera at id 1 next to Launch's front camera at id 0, so the activity has to pick
		// the front one.
		addBackCamera(1);
		Camera.Parameters params = cameraParameters();
		params.set("whitebalance", Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
		// continuous-video is listed as supported, so the activity may switch to it.
		params.set("focus-mode-values", "auto,continuous-video");

		launch(270);

		Camera camera = SelfieActivity.preview.camera;
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, camera.getParameters().getWhiteBalance());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
		// Expected values here and below fit 360 minus the sensor angle, mod 360: 270 gives 90, 90
		// gives 270, 0 gives 0.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(activity.findViewById(R.id.click_photo).isShown());
		assertTrue(activity.findViewById(R.id.imageView2).isShown());
		assertTrue(activity.findViewById(R.id.imageView3).isShown());
		assertEquals(R.drawable.flash_on, shownIcon());
		assertEquals(View.INVISIBLE, flashVisibility());
	}

	@Test
	public void focusModeIsLeftAloneWhereContinuousVideoIsMissing() {
		launch(270);
		Camera.Parameters params = SelfieActivity.preview.camera.getParameters();
		// With Robolectric's default parameters continuous-video isn't listed, so focus stays at
		// "auto".
		assertEquals("auto", params.getFocusMode());
		assertNull(params.getWhiteBalance());
	}

	@Test
	public void surfaceChangeStartsPreviewAndSizesIt() {
		// A single 4:3 size; turned to portrait it is 960 wide and 1280 tall.
		cameraParameters().set("preview-size-values", "1280x960");
		launch(270);

		Camera camera = SelfieActivity.preview.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(SelfieActivity.preview.holder, shadowOf(camera).getPreviewDisplay());
		FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) SelfieActivity.preview.getLayoutParams();
		// Width scaled to the screen, height kept in ratio: for a 320 wide screen, 320 * 4 / 3 =
		// 426.
		int height = SelfieActivity.screenWidth * 4 / 3;
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, l.width);
		assertEquals(height, l.height);
		assertEquals(SelfieActivity.screenWidth, SelfieActivity.previewBitmap.getWidth());
		assertEquals(height, SelfieActivity.previewBitmap.getHeight());
	}

	@Test
	public void previewSizeIsTallestMatchingScreenElseFirst() {
		// The screen here is 320x470, a ratio of 0.68: 4:3 sizes (0.75) match, 16:9 (0.56) does not.
		Camera.Parameters params = cameraParameters();
		// 640x480, 960x720 and 320x240 are 4:3; of these 960x720 is tallest, and 1280x720 is
		// skipped as 16:9.
		params.set("preview-size-values", "1280x720,640x480,960x720,320x240");
		// Torn down so the next launch opens the camera fresh; the parameters object stays and is
		// changed below.
		launch(270).pause().stop().destroy();
		assertEquals(960, SelfieActivity.previewSize.width);
		assertEquals(720, SelfieActivity.previewSize.height);

		// Neither size is 4:3, so the first listed, 1920x1080, is expected.
		params.set("preview-size-values", "1920x1080,1280x720");
		launch(270);
		assertEquals(1920, SelfieActivity.previewSize.width);
		assertEquals(1080, SelfieActivity.previewSize.height);
	}

	@Test
	public void displayOrientationMirrorsFrontSensorAndLayoutFollowsIt() {
		ActivityController<SelfieActivity> app = launch(90);
		assertEquals(270, shadowOf(SelfieActivity.preview.camera).getDisplayOrientation());
		// Turned by 270, a 640x480 preview lies on its side: 320 * 640 / 480 = 426 high on a 320
		// wide screen.
		assertEquals(SelfieActivity.screenWidth * 640 / 480, SelfieActivity.previewHeight);
		app.pause().stop().destroy();

		launch(0);
		assertEquals(0, shadowOf(SelfieActivity.preview.camera).getDisplayOrientation());
		// Not turned, the same preview is 320 * 480 / 640 = 240 high.
		assertEquals(SelfieActivity.screenWidth * 480 / 640, SelfieActivity.previewHeight);
	}

	@Test
	public void captureLightsScreenThenSavesPhoto() throws Exception {
		// Automatic brightness before launch lets the test see it switched to manual during the
		// flash and put back afterwards.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		launch(270);

		press(R.id.click_photo);
		assertEquals(View.VISIBLE, flashVisibility());
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(
				activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		// The shot is delayed: the screen is lit but nothing is saved until waitForShot.
		assertEquals(0, photos().length);

		waitForShot();
		assertEquals(1, ClickCountingAudio.clicks);
		assertEquals(View.INVISIBLE, flashVisibility());
		// -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the window is back to the
		// system brightness.
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(
				activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
		File[] saved = photos();
		assertEquals(1, saved.length);
		// For example IMG_ + eight digits + _ + six digits + .jpg.
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(saved[0].length() > 0);
		// The photo must reach the media scanner both through MediaScannerConnection and through
		// one scan-file broadcast.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
		assertEquals(1, scanRequests());
		assertTrue(shadowOf(SelfieActivity.preview.camera).isPreviewing());
		assertTrue(activity.readyForCapture);
	}

	@Test
	@Config(shadows = { JpegCamera.class })
	public void failedSaveIsShownAndPreviewRestarts() throws Exception {
		// Any bytes do here; writing fails before they matter.
		JpegCamera.jpeg = new byte[0];
		launch(270);
		// A file stands where the album folder should be, so the photo can't be written.
		album.createNewFile();
		press(R.id.click_photo);
		waitForShot();
		// The failure shows as a toast and the activity is ready for another shot.
		assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(SelfieActivity.preview.camera).isPreviewing());
		assertTrue(activity.readyForCapture);
	}

	@Test
	public void cameraKeyCapturesAndSecondPressIsIgnored() {
		launch(270);
		pressCameraKey();
		// Pressed while the first shot waits, so it must be ignored: one photo after both waits.
		pressCameraKey();
		waitForShot();
		waitForShot();
		assertEquals(1, scanRequests());
		assertEquals(1, photos().length);

		// Once the first shot is done, a new press captures again.
		pressCameraKey();
		waitForShot();
		assertEquals(2, scanRequests());
	}

	@Test
	public void flashToggleSwitchesIconAndLeavesScreenDark() {
		launch(270);
		press(R.id.imageView3);
		assertFalse(activity.flashOn);
		assertEquals(R.drawable.flash, shownIcon());

		pressCameraKey();
		// With flash off the capture leaves the overlay hidden and the brightness untouched.
		assertEquals(View.INVISIBLE, flashVisibility());
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		waitForShot();
		assertEquals(1, photos().length);

		// Calls the listener method directly, as the controller's posted Runnable would.
		activity.onControlAction(1);
		assertTrue(activity.flashOn);
		assertEquals(R.drawable.flash_on, shownIcon());
	}

	@Test
	public void everySecondPressGoesThroughControllerWithSameEffect() {
		launch(270);
		press(R.id.imageView3);
		assertEquals(R.drawable.flash, shownIcon());
		// A second press on the flash icon brings flash_on back.
		press(R.id.imageView3);
		assertEquals(R.drawable.flash_on, shownIcon());

		press(R.id.click_photo);
		assertEquals(View.VISIBLE, flashVisibility());
		waitForShot();
		press(R.id.click_photo);
		// The second capture lights the screen just like the first.
		assertEquals(View.VISIBLE, flashVisibility());
		waitForShot();
		assertEquals(2, scanRequests());
	}

	@Test
	public void galleryButtonOpensImageViewer() {
		launch(270);
		press(R.id.imageView2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("image/*", intent.getType());

		// From here startActivity throws when no activity can handle the intent, as on a phone
		// without an image viewer.
		shadowOf(activity.getApplication()).checkActivities(true);
		press(R.id.imageView2);
		// The failure is logged once under "Zoomin" and the app stays open.
		assertFalse(activity.isFinishing());
		assertEquals(1, ShadowLog.getLogsForTag("Zoomin").size());
	}

	@Test
	public void noFrontCameraShowsErrorThatClosesApp() {
		// Only a back camera exists; the activity is built without Launch, so no surface is given.
		addBackCamera(0);
		activity = Robolectric.buildActivity(SelfieActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.no_cam), shadowOf(dialog).getMessage().toString());
		// The dialog can't be dismissed with back, only with its button.
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(SelfieActivity.preview.camera);

		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The neutral button closes the dialog and finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraWithoutPreviewSizesShowsError() {
		cameraParameters().remove("preview-size-values");
		// previewSize is static, so it is cleared in case a size from an earlier launch is still
		// there.
		SelfieActivity.previewSize = null;
		launch(270);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void pauseReleasesCameraAndResumeRestartsPreview() {
		ActivityController<SelfieActivity> app = launch(270);
		Camera first = SelfieActivity.preview.camera;
		app.pause();
		assertTrue(shadowOf(first).isReleased());
		// Pausing releases the camera and drops the reference.
		assertNull(SelfieActivity.preview.camera);

		app.resume();
		Camera second = SelfieActivity.preview.camera;
		assertFalse(shadowOf(second).isReleased());
		assertTrue(shadowOf(second).isPreviewing());
		// On resume a new camera shows its preview on the same holder without a new
		// surfaceChanged.
		assertSame(SelfieActivity.preview.holder, shadowOf(second).getPreviewDisplay());

		press(R.id.click_photo);
		waitForShot();
		assertEquals(1, photos().length);

		// A shot still waiting when the activity pauses is taken once it resumes.
		press(R.id.click_photo);
		// Paused before the one-second delay ends, and kept paused for that whole second.
		app.pause();
		waitForShot();
		app.resume();
		waitForShot();
		// The waiting shot is saved after resume, then the overlay goes out and a new capture is
		// allowed.
		assertEquals(2, scanRequests());
		assertEquals(View.INVISIBLE, flashVisibility());
		assertTrue(activity.readyForCapture);
	}

	// NATIVE graphics are needed so the bitmaps here hold real pixels that survive JPEG encoding
	// and decoding.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = { JpegCamera.class })
	public void savedPhotoIsTurnedAndMirrored() throws Exception {
		// 64x32 with only its top left quarter red: turned -90 degrees and mirrored, the photo is
		// 32x64 with the red in its bottom right quarter.
		Bitmap shot = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLACK);
		Canvas canvas = new Canvas(shot);
		canvas.clipRect(0, 0, 32, 16);
		canvas.drawColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shot.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// The camera shadow will return this JPEG as the captured picture.
		JpegCamera.jpeg = jpeg.toByteArray();
		launch(270);

		press(R.id.click_photo);
		waitForShot();
		byte[] file = Files.readAllBytes(photos()[0].toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertArrayEquals(new int[] { 32, 64 }, new int[] { saved.getWidth(), saved.getHeight() });
		// The centres of the four quarters: top left, top right, bottom left, bottom right.
		int[] corners = { saved.getPixel(8, 8), saved.getPixel(24, 8), saved.getPixel(8, 56), saved.getPixel(24, 56) };
		for (int i = 0; i < 3; i++)
			assertTrue(Color.red(corners[i]) < 64);
		assertTrue(Color.red(corners[3]) > 192 && Color.green(corners[3]) < 64);
	}
}
