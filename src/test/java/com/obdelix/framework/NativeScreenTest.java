package com.obdelix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.obdelix.SAT.GenericActivity;
import com.obdelix.SAT.GenericActivity_native;
import com.obdelix.SAT.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the native screen, its page and the views that home_action.js binds. */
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
		EditText name = (EditText) screen.findViewById(R.id.txtName);
		name.setText(" Ann ");
		screen.findViewById(R.id.btnSave).performClick();
		name.setText("");
		screen.findViewById(R.id.btnSave).performClick();
		AdlerStorage storage = ((AdlerData) screen.getApplication()).adlerDom.adlerStorage;
		String records = storage.findStorage("contacts").dataArray.toString();
		assertEquals("[{\"txtName\":\"Ann\"},{}]", records);

		screen.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(GenericActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("serviceListing", next.getStringExtra("com.example.demo.nextpage"));
	}
}
