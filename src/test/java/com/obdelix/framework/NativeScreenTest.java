/*
 * Builds GenericActivity_native and checks both its WebView setup and the native views bound
 * through AdlerDom from the page's actions. The application object is the AdlerData. Its adlerDom
 * holds idObject, mapping ids to views and actions, formObject, listing the fields of each form,
 * and eventObject, which dataBinder reads when it attaches listeners. The save test adds an extra
 * field to the "contacts" form by hand, to show that every listed field goes into one record.
 */
package com.obdelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.obdelix.SAT.GenericActivity;
import com.obdelix.SAT.GenericActivity_native;
import com.obdelix.SAT.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native screen, its page and the views that home_action.js binds. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreenTest {
	GenericActivity_native screen;

	@Before
	public void start() {
		screen = Robolectric.buildActivity(GenericActivity_native.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadsContentPageAndKeepsOnlyAssetLinks() {
		WebView web = (WebView) screen.findViewById(R.id.web2);
		assertEquals("file:///android_asset/content2.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof AdlerJS);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Asset links load in the same WebView. Other links open through ACTION_VIEW and leave the
		// loaded URL unchanged.
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/index.html"));
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/offer"));
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://shop.example/offer", view.getDataString());
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void buttonsSaveTheFormAsOneRecordAndOpenTheirPage() throws Exception {
		AdlerDom dom = ((AdlerData) screen.getApplication()).adlerDom;
		EditText city = new EditText(screen);
		dom.idObject.put("txtCity", new JSONObject().put("obj", city));
		// Adds txtCity to the contacts form, so a save reads it along with txtName.
		dom.formObject.getJSONArray("contacts").put(new JSONObject().put("id", "txtCity"));
		EditText name = (EditText) screen.findViewById(R.id.txtName);
		name.setText(" Ann ");
		city.setText("Oslo");
		screen.findViewById(R.id.btnSave).performClick();
		name.setText("");
		screen.findViewById(R.id.btnSave).performClick();
		String records = dom.adlerStorage.findStorage("contacts").dataArray.toString();
		// Values are trimmed, and an empty field is left out of its record, as the second record
		// shows.
		assertEquals("[{\"txtName\":\"Ann\",\"txtCity\":\"Oslo\"},{\"txtCity\":\"Oslo\"}]", records);

		screen.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(GenericActivity.class.getName(), next.getComponent().getClassName());
		// The name of the next page travels under this extra key.
		assertEquals("serviceListing", next.getStringExtra("com.example.demo.nextpage"));
	}

	@Test
	public void bindingGoesOnPastAnActionWithoutClickAction() throws Exception {
		View save = screen.findViewById(R.id.btnSave);
		// Removes the listener, so the test can see whether dataBinder sets one again.
		save.setOnClickListener(null);
		AdlerDom dom = new AdlerDom(screen);
		((AdlerData) screen.getApplication()).getPageActions("content2.html", dom);
		// An action without a click action is added to txtName, which comes first in the click
		// events. Binding must go on past it and still reach btnSave.
		dom.idObject.getJSONObject("txtName").getJSONArray("actions").put(new JSONObject());
		dom.eventObject.put("click", new JSONArray("[{\"id\":\"txtName\",\"seq\":0},{\"id\":\"btnSave\",\"seq\":0}]"));
		dom.dataBinder();
		assertTrue(save.hasOnClickListeners());
	}
}
