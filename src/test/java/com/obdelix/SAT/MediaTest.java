/*
 * Drives the bridge's camera, image and sound calls on the launched main screen, then checks the
 * callbacks and state they leave behind. The picture tests register a camera activity and a stub
 * media provider, then feed activity results back. The page is expected to save its form before
 * the camera starts and to restore it on cancel. Image reading is checked as a Base64 JPEG sent to
 * AssignImageSrc. Sound playback is followed through AdlerData.mediaPlayer on the looper's fake
 * clock, where each sound starts 1000 ms after the previous one completes.
 */
package com.obdelix.SAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.obdelix.framework.AdlerData;
import com.obdelix.framework.AdlerJS;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.MediaScannerStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Take a picture, read an image, play sounds. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	MainActivity main;
	AdlerData data;
	WebView web;
	AdlerJS bridge;

	@Before
	public void launch() {
		main = FlowTest.launch().get();
		data = main.adlerData;
		web = FlowTest.page(main);
		bridge = FlowTest.bridge(web);
	}

	/**
	 * Asserts that the last loaded URL calls AdlerCallback.<function> with the id "d1", and
	 * returns its second argument. The URL is also the assert message, so a failure shows what was
	 * loaded.
	 */
	private String callbackArgument(String function) {
		Matcher call = Pattern.compile("javascript:AdlerCallback." + function + "\\('d1','(.*)'\\)")
				.matcher(shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl(), call.matches());
		return call.group(1);
	}

	private IntentForResult takePicture() {
		bridge.takeNSavePicture("d1");
		FlowTest.idle();
		// Returns null when no activity was started for a result, which the no-camera test relies
		// on.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	@Test
	public void pictureIsSavedToANewFileAndItsPathSentBack() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.example";
		camera.activityInfo.name = "camera.example.Capture";
		// Without an activity that resolves ACTION_IMAGE_CAPTURE, takeNSavePicture starts nothing.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		// The stub provider answers the insert whose URI becomes the camera's output, checked
		// below.
		Robolectric.setupContentProvider(MediaScannerStub.class, MediaStore.AUTHORITY);

		IntentForResult capture = takePicture();
		// Before the camera is launched, the page is asked to save its form to memory.
		assertEquals("javascript:AdlerMemory.saveForm2Memory()", shadowOf(web).getLastLoadedUrl());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals("content://media/external/file/1", capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

		// RESULT_OK makes the app send the saved file's path to AssignImageId as Base64 JSON.
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		JSONObject sent = new JSONObject(new String(Base64.decode(callbackArgument("AssignImageId"), Base64.NO_WRAP)));
		File photo = new File(sent.getString("file"));
		assertTrue(photo.isFile());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		// The name is expected to be JPEG_, eight digits, an underscore, six digits, an
		// underscore, any suffix, then .jpg.
		assertTrue(photo.getName(), photo.getName().matches("JPEG_\\d{8}_\\d{6}_.*\\.jpg"));
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

		// Cancelling sends no image and instead asks the page to restore its form.
		shadowOf(main).receiveResult(takePicture().intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:AdlerMemory.restoreFormFromMemory()", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void withoutACameraAppNothingStarts() {
		String before = shadowOf(web).getLastLoadedUrl();
		assertNull(takePicture());
		assertEquals(before, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void imageIsSentBackAsBase64Jpeg() throws Exception {
		File file = new File(main.getCacheDir(), "red.png");
		Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Makes the shadow decoder reject invalid image data, so decoding has to work on real PNG
		// bytes.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		bridge.readImage("d1", file.getPath(), 50);
		// read when the page asks, before the main thread hands the answer on
		assertTrue(file.delete());
		FlowTest.idle();
		byte[] jpeg = Base64.decode(callbackArgument("AssignImageSrc"), Base64.NO_WRAP);
		// A width of 4 shows the image is sent back without resizing.
		assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		String before = shadowOf(web).getLastLoadedUrl();
		// A file that does not exist sends no callback.
		bridge.readImage("d1", new File(main.getCacheDir(), "none.png").getPath(), 50);
		FlowTest.idle();
		assertEquals(before, shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Builds the DataSource the app is expected to use for an asset, so it can be compared with
	 * the player's source.
	 */
	private DataSource asset(String name) throws Exception {
		try (AssetFileDescriptor afd = main.getAssets().openFd(name)) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	@Test
	public void soundsPlayOneAfterAnotherAndPauseAndStop() throws Exception {
		// Turns asset descriptors into strings keyed by offset, so two DataSources for the same
		// asset compare equal.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Every media item reports a 2000 ms duration, so on the fake clock playback completes
		// 2000 ms after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		bridge.playSound("[\"a\",\"b\",\"c\"]");
		FlowTest.idle();
		MediaPlayer first = data.mediaPlayer;
		assertEquals(asset("a.mp3"), shadowOf(first).getDataSource());
		assertEquals(State.STARTED, shadowOf(first).getState());
		bridge.playPause();
		assertEquals(State.PAUSED, shadowOf(first).getState());
		bridge.playPause();
		assertEquals(State.STARTED, shadowOf(first).getState());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(first).getState());
		// At 999 ms after completion the first player is still current; one more millisecond
		// brings the 1000 ms gap to its end, and the next sound starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(first, data.mediaPlayer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		MediaPlayer second = data.mediaPlayer;
		assertNotSame(first, second);
		assertEquals(asset("b.mp3"), shadowOf(second).getDataSource());
		assertEquals(State.STARTED, shadowOf(second).getState());
		// 3000 ms covers the second sound's 2000 ms and the 1000 ms gap, so the third sound
		// starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		MediaPlayer third = data.mediaPlayer;
		assertNotSame(second, third);
		assertEquals(asset("c.mp3"), shadowOf(third).getDataSource());
		assertEquals(State.STARTED, shadowOf(third).getState());

		bridge.stopPlayer();
		// stopPlayer ends the current player and leaves a new idle player in mediaPlayer.
		assertEquals(State.END, shadowOf(third).getState());
		assertEquals(State.IDLE, shadowOf(data.mediaPlayer).getState());

		bridge.playSound("[\"a\",\"b\"]");
		FlowTest.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		bridge.stopPlayer();
		MediaPlayer stopped = data.mediaPlayer;
		// Stopping during the gap before the next sound means no new player starts afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertSame(stopped, data.mediaPlayer);
		assertEquals(State.IDLE, shadowOf(stopped).getState());
	}
}
