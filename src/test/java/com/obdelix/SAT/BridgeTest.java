/*
 * Launches the main screen and drives its page's bridge object directly. Each test checks what a
 * bridge call leaves in AdlerData, which intents it starts, and which javascript: URLs the page
 * receives. The setup keeps the controller so a test can pause the screen. Pausing is expected to
 * write local storage to a localStorage file in the app's files directory and to load
 * javascript:destroyState(). Some AdlerData fields are private, so a reflection helper reads them.
 */
package com.obdelix.SAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import com.obdelix.framework.AdlerData;
import com.obdelix.framework.AdlerJS;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Storage, ids and values, phone actions and messages, through the bridge of the main screen's page. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	ActivityController<MainActivity> controller;
	MainActivity main;
	AdlerData data;
	WebView web;
	AdlerJS bridge;

	@Before
	public void launch() {
		controller = FlowTest.launch();
		main = controller.get();
		data = main.adlerData;
		web = FlowTest.page(main);
		bridge = FlowTest.bridge(web);
	}

	@Test
	public void storageKeepsValuesAndWritesThemWhenTheScreenPauses() {
		bridge.setItem("user", "ann");
		assertEquals("ann", bridge.getItem("user"));
		// A key that was never set yields an empty string, not null.
		assertEquals("", bridge.getItem("unknown"));
		controller.pause();
		assertEquals("javascript:destroyState()", shadowOf(web).getLastLoadedUrl());
		assertTrue(new File(main.getFilesDir(), "localStorage").isFile());
		// The in-memory map is emptied before reloading, which proves the value comes back from
		// the file and not from memory.
		data.localStorage = new HashMap();
		data.loadLocalStorage();
		assertEquals("ann", bridge.getItem("user"));
	}

	@Test
	public void idsAndValuesReachAdlerData() throws Exception {
		bridge.setId("7", "orders");
		// Even with the third type argument, the id comes back as the string "9" in getId's JSON.
		bridge.setId("9", "cart", "Number");
		JSONObject ids = new JSONObject(bridge.getId());
		assertEquals("7", ids.getString("orders"));
		assertEquals("9", ids.getString("cart"));
		bridge.put("city", "Paris", "String");
		assertEquals("Paris", data.ADLER.getString("city"));
		bridge.returnHold("held");
		assertEquals("held", data.HOLD);
		bridge.setLocation("2.35", "48.85");
		assertEquals("2.35", field("longi"));
		assertEquals("48.85", field("lati"));
	}

	/**
	 * Reads a private AdlerData field by reflection. Renaming longi or lati makes this throw
	 * NoSuchFieldException.
	 */
	private Object field(String name) throws Exception {
		Field field = AdlerData.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(data);
	}

	@Test
	public void phoneActionsStartTheirIntents() {
		bridge.dial("5551234");
		// Each getNextStartedActivity call takes one started intent off the queue, so the checks
		// must follow the bridge calls in the same order.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		bridge.sms("5551234");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:5551234", sms.getDataString());
		bridge.email("ann@mail.example");
		// Email goes through a chooser; the SENDTO intent with the mailto URI is carried in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		assertEquals("ann@mail.example", email.getData().getSchemeSpecificPart());
		bridge.direction("1 Main St, Springfield", "2 High St");
		Uri maps = shadowOf(main).getNextStartedActivity().getData();
		// The maps intent carries the start and destination as the saddr and daddr query
		// parameters.
		assertEquals("1 Main St, Springfield", maps.getQueryParameter("saddr"));
		assertEquals("2 High St", maps.getQueryParameter("daddr"));
	}

	@Test
	public void messagesShowToastAndDialogAndHideSpinner() {
		bridge.alert("Saved");
		// Idling runs the work queued on the main looper before the toast is checked.
		FlowTest.idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

		// The last two arguments are JavaScript that is loaded as a javascript: URL when the
		// positive or the negative button is pressed.
		bridge.showAlert("Delete", "Sure?", 0, "onOk()", "onCancel()");
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:onOk()", shadowOf(web).getLastLoadedUrl());
		bridge.showAlert("Delete", "Sure?", 0, "onOk()", "onCancel()");
		clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:onCancel()", shadowOf(web).getLastLoadedUrl());

		// The spinner held in AdlerData is the main screen's own view. It stays visible until
		// loaded() hides it.
		assertSame(main.findViewById(R.id.spinner), data.spinner);
		assertEquals(View.VISIBLE, data.spinner.getVisibility());
		bridge.loaded();
		FlowTest.idle();
		assertEquals(View.GONE, data.spinner.getVisibility());
	}

	/**
	 * Presses one button of the latest AlertDialog, then idles so the URL load caused by the click
	 * is done before any assert.
	 */
	private static void clickLatestDialog(int which) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		FlowTest.idle();
	}
}
