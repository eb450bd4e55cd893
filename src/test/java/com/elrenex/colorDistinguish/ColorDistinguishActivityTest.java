/*
 * Drives ColorDistinguishActivity under Robolectric through its buttons, touches and activity
 * results. It then checks the bitmap, image matrix, visibilities, toasts and dialogs the activity
 * leaves behind. Pictures are built in memory as two-colour images of LEFT and RIGHT, so a pixel
 * read at a known spot has a known RGB value. Two shadows replace framework behaviour: JpegCamera
 * feeds the capture callback a real JPEG, and NoMemoryBitmap makes matrix-based bitmap copies
 * fail. The touch helper builds multi-pointer events directly, and matrixOf reads the resulting
 * image matrix, so drags and pinches are checked as translation and scale numbers.
 */
package com.elrenex.colorDistinguish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColorDistinguishActivityTest {

	/**
	 * The two colours give distinct tapped values: LEFT is R 51, G 102, B 153 and RIGHT is R 204,
	 * G 51, B 0, the numbers the tap test expects.
	 */
	private static final int LEFT = 0x336699, RIGHT = 0xcc3300;

	/** Test-only camera that hands the app a real JPEG instead of Robolectric's empty data. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// As on a device, a picture can only be taken while the preview runs.
			if (!isPreviewing())
				throw new RuntimeException("takePicture failed");
			// The camera test expects this 40 by 20 JPEG back as a 16 by 32 bitmap; the raw-data
			// argument stays null.
			jpeg.onPictureTaken(picture("jpg", 40, 20), null);
		}
	}

	/** Test-only bitmap that has no memory left for a transformed copy. */
	@Implements(Bitmap.class)
	public static class NoMemoryBitmap extends ShadowNativeBitmap {
		@Implementation
		protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height,
				Matrix matrix, boolean filter) {
			// Any copy made through a matrix fails, and the camera out-of-memory test relies on
			// that to reach the activity's out-of-memory dialog.
			throw new OutOfMemoryError();
		}
	}

	/** A picture whose left half is LEFT and right half RIGHT. */
	private static byte[] picture(String format, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Columns below width / 2 get LEFT, so a 640-wide picture is LEFT for x 0 to 319 and RIGHT
		// from 320 on.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, x < width / 2 ? LEFT : RIGHT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// JPEG output is lossy, so the camera test compares which channel dominates instead of
			// exact values; an exception here fails the test.
			ImageIO.write(image, format, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	private ColorDistinguishActivity start() {
		// visible() attaches the window so views are laid out with real widths, which the
		// fit-to-width check divides by.
		return Robolectric.buildActivity(ColorDistinguishActivity.class).setup().visible().get();
	}

	/** Picks a file with this content through the file button. */
	private void openPicture(ColorDistinguishActivity activity, byte[] content) throws Exception {
		activity.btn_open_file.performClick();
		// The click must start an activity for result; fetching that request lets the reply be
		// matched to it.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The suffix is only a name: content is written as given, including bytes that are no
		// picture at all.
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds x, y pairs, one per pointer; an odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event carries down time and event time 0, so two taps in a row differ only in real
		// elapsed time, which is why the tap test sleeps between single taps.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float[] matrixOf(ColorDistinguishActivity activity) {
		float[] values = new float[9];
		// Android's row-major order puts x scale at index 0, x translation at 2 and y translation
		// at 5, the indices the tests read.
		activity.img_bitmap.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void startShowsMainScreen() {
		ColorDistinguishActivity activity = start();
		// At start the activity shows its own 160-pixel-wide bitmap, with the button bar up and
		// the camera surface img_main hidden.
		assertSame(activity.bitmap, ((BitmapDrawable) activity.img_bitmap.getDrawable()).getBitmap());
		assertEquals(160, activity.bitmap.getWidth());
		assertEquals(View.VISIBLE, activity.img_bitmap.getVisibility());
		assertEquals("打开文件", activity.btn_open_file.getText().toString());
		assertEquals("打开摄像机", activity.btn_open_camera.getText().toString());
		assertEquals(View.VISIBLE, activity.btn_layout.getVisibility());
		assertEquals(View.GONE, activity.img_main.getVisibility());
	}

	@Test
	public void openFileShowsPictureFittedToWidthAndCancelKeepsIt() throws Exception {
		ColorDistinguishActivity activity = start();
		Bitmap before = activity.bitmap;
		activity.btn_open_file.performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// A cancelled pick with no data must leave the current bitmap in place.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertSame(before, activity.bitmap);

		openPicture(activity, picture("png", 640, 100));
		Bitmap shown = ((BitmapDrawable) activity.img_bitmap.getDrawable()).getBitmap();
		assertEquals(640, shown.getWidth());
		// Fitting to width means x scale equals view width over picture width.
		assertEquals(activity.img_bitmap.getWidth() / 640f, matrixOf(activity)[0], 1e-6);
	}

	/**
	 * Native graphics decode the JPEG into real pixels, which the colour checks need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = JpegCamera.class)
	public void cameraTakesTurnedAndReducedPictureOncePerPreview() {
		ColorDistinguishActivity activity = start();
		activity.btn_open_camera.performClick();
		// Opening the camera swaps the button bar for the preview surface and shows a hint toast.
		assertEquals(View.GONE, activity.btn_layout.getVisibility());
		assertEquals(View.VISIBLE, activity.img_main.getVisibility());
		assertEquals("提示：请点击屏幕获得图像。", ShadowToast.getTextOfLatestToast());

		// A tap on the preview takes the picture; JpegCamera throws unless a preview is running.
		activity.img_main.performClick();
		Bitmap taken = ((BitmapDrawable) activity.img_bitmap.getDrawable()).getBitmap();
		// 40 by 20 turned is 20 by 40, shown here as 16 by 32, both sides times 0.8.
		assertEquals(16, taken.getWidth());
		assertEquals(32, taken.getHeight());
		// Turned counter-clockwise: the picture's left half (LEFT, mostly blue) ends at the bottom.
		assertTrue(Color.blue(taken.getPixel(8, 28)) > Color.red(taken.getPixel(8, 28)));
		assertTrue(Color.red(taken.getPixel(8, 4)) > Color.blue(taken.getPixel(8, 4)));
		// Taking the picture ends the preview and brings the buttons back.
		assertEquals(View.GONE, activity.img_main.getVisibility());
		assertEquals(View.VISIBLE, activity.btn_layout.getVisibility());

		// A second tap after the preview has ended must not replace the bitmap.
		activity.img_main.performClick();
		assertSame(taken, activity.bitmap);

		// The screen turns off and on again during a preview: a tap still takes a picture.
		activity.btn_open_camera.performClick();
		activity.surfaceDestroyed(activity.img_main.getHolder());
		activity.surfaceCreated(activity.img_main.getHolder());
		activity.img_main.performClick();
		// The new picture replaces the old one, and the old bitmap is recycled.
		assertTrue(taken.isRecycled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = { JpegCamera.class, NoMemoryBitmap.class })
	public void cameraOutOfMemoryWarnsAndShowsNoRecycledPicture() {
		ColorDistinguishActivity activity = start();
		activity.btn_open_camera.performClick();
		activity.img_main.performClick();
		// The out-of-memory path shows a dialog, clears the image view rather than leaving a
		// recycled bitmap in it, and still closes the preview.
		assertEquals("内存不足", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(activity.img_bitmap.getDrawable());
		assertEquals(View.GONE, activity.img_main.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tapShowsRgbOfPixelUnderFinger() throws Exception {
		ColorDistinguishActivity activity = start();
		openPicture(activity, picture("png", 640, 100));
		// The test treats translation as zero after fitting, so a picture pixel maps to view
		// coordinates by this scale alone.
		float scale = matrixOf(activity)[0];
		// Picture pixel (100, 50) lies in the LEFT half.
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 100 * scale, 50 * scale);
		assertEquals("RGB(R:51,G:102,B:153)\n提示：双击可获得更多信息。", ShadowToast.getTextOfLatestToast());
		// The pause keeps the next tap from counting as a double tap.
		Thread.sleep(250);
		// Picture pixel (500, 50) lies in the RIGHT half.
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 500 * scale, 50 * scale);
		assertEquals("RGB(R:204,G:51,B:0)\n提示：双击可获得更多信息。", ShadowToast.getTextOfLatestToast());
		Thread.sleep(250);
		int shown = ShadowToast.shownToastCount();
		// Row 150 is below the 100-row picture, so no toast appears.
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 100 * scale, 150 * scale);
		assertEquals(shown, ShadowToast.shownToastCount());
		// A file that holds no picture leaves no pixel to read.
		openPicture(activity, new byte[] { 1, 2, 3 });
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void doubleTapShowsColourDetailsUntilConfirmed() {
		ColorDistinguishActivity activity = start();
		// Two quick downs at the same spot make a double tap on the default bitmap, whose pixel
		// there is 0x4488cc.
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 10, 10);
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 10, 10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("该点处颜色信息", shadowOf(dialog).getTitle().toString());
		// For R 68, G 136, B 204: V is 204 / 255 = 0.8, S is (204 - 68) / 204, shown as 0.666 so
		// cut rather than rounded, and H is 240 + 60 × (68 - 136) / 136 = 210 because blue is
		// largest.
		assertEquals("RGB(R:68,G:136,B:204)\nHEX(#4488cc)\nHSV(H:210.0,S:0.666,V:0.8)",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dismiss take effect before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void dragMovesPictureUntilMargin() {
		ColorDistinguishActivity activity = start();
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 50, 50);
		touch(activity.img_bitmap, MotionEvent.ACTION_MOVE, 80, 70);
		// Translation follows the finger from the down point: (80 - 50, 70 - 50) gives (30, 20).
		assertEquals(30, matrixOf(activity)[2], 1e-3);
		assertEquals(20, matrixOf(activity)[5], 1e-3);
		// Past the 150 px right margin further moves to the right are refused; y still follows.
		touch(activity.img_bitmap, MotionEvent.ACTION_MOVE, 250, 90);
		touch(activity.img_bitmap, MotionEvent.ACTION_MOVE, 300, 100);
		// The move to 250 gives x translation 200; the move to 300 would give 250 and is refused,
		// while y becomes 100 - 50 = 50.
		assertEquals(200, matrixOf(activity)[2], 1e-3);
		assertEquals(50, matrixOf(activity)[5], 1e-3);
	}

	@Test
	public void pinchZoomsAboutMidpointAndRefusesScaleBelowMinimum() {
		ColorDistinguishActivity activity = start();
		touch(activity.img_bitmap, MotionEvent.ACTION_DOWN, 0, 50);
		// The second pointer at 200 makes a starting distance of 200 and a midpoint of (100, 50).
		touch(activity.img_bitmap, MotionEvent.ACTION_POINTER_DOWN, 0, 50, 200, 50);
		touch(activity.img_bitmap, MotionEvent.ACTION_MOVE, -100, 50, 300, 50);
		float[] values = matrixOf(activity);
		// Distance 400 over 200 doubles the scale about the midpoint: x is 100 - 2 × 100 = -100
		// and y is 50 - 2 × 50 = -50.
		assertEquals(2, values[0], 1e-3);
		assertEquals(-100, values[2], 1e-3);
		assertEquals(-50, values[5], 1e-3);
		// 15 / 200 of the scale at the pinch's start is below the minimum of 0.1.
		touch(activity.img_bitmap, MotionEvent.ACTION_MOVE, 92, 50, 107, 50);
		assertEquals(2, matrixOf(activity)[0], 1e-3);
		touch(activity.img_bitmap, MotionEvent.ACTION_MOVE, 50, 50, 150, 50);
		// Distance 100 over 200 gives 0.5 of the starting scale 1, not of the current 2.
		assertEquals(0.5, matrixOf(activity)[0], 1e-3);
	}
}
