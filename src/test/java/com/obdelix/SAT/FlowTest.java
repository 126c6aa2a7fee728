/*
 * Provides helpers that the other test classes share, and tests how pages flow between screens.
 * launch runs AsyncTask work inline and idles the main looper, so preloading is finished when it
 * returns. page picks the visible WebView in the webGeneric frame, because preloaded pages sit
 * hidden in the same frame. bridge fetches the object registered as "Android". open asks the page
 * for the next page and builds the GenericActivity from the intent that was started. The tests
 * follow AdlerData.webViewMap and pageSeqArray across screens.
 */
package com.obdelix.SAT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obdelix.framework.AdlerData;
import com.obdelix.framework.AdlerJS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Launch, open a page, go back. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

	/**
	 * Runs everything queued on the main looper, so posted UI work has finished before an assert.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's own page: the WebView shown in its webGeneric frame. */
	static WebView page(android.app.Activity activity) {
		FrameLayout frame = (FrameLayout) activity.findViewById(R.id.webGeneric);
		// Returns the first visible child, or null if every child is hidden. Preloaded views are
		// INVISIBLE, so they are skipped.
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (WebView) frame.getChildAt(i);
			}
		}
		return null;
	}

	static AdlerJS bridge(WebView webView) {
		return (AdlerJS) shadowOf(webView).getJavascriptInterface("Android");
	}

	/** Asks the main screen's page for the next page and builds the screen that it starts. */
	static ActivityController<GenericActivity> open(MainActivity main, String next) {
		// "index" is passed as the name of the current page.
		bridge(page(main)).goToPage(next, "index");
		idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GenericActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(next, started.getStringExtra(AdlerJS.NEXT_PAGE));
		// Returns an unbuilt controller, so each test chooses between create() alone and the full
		// setup().
		return Robolectric.buildActivity(GenericActivity.class, started);
	}

	/** Starts the app's main screen, with the app's background tasks run in line. */
	static ActivityController<MainActivity> launch() {
		// Swaps the AsyncTask executor so background tasks run at once on the calling thread. It
		// is set here as well, because other test classes call launch without this class's
		// @Before.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	@Before
	public void runTasksInLine() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void launchLoadsEntryPageAndPreloadsItsLinks() {
		// Only create() is run here, without start or resume, and that is enough for the entry
		// page and its preloads to load.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		idle();
		WebView web = page(main);
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(bridge(web) instanceof AdlerJS);
		AdlerData data = main.adlerData;
		for (String name : new String[] {"serviceListing", "productListing", "couponListing", "businessListing"}) {
			WebView pre = data.webViewMap.get(name).webView;
			assertEquals(View.INVISIBLE, pre.getVisibility());
			assertSame(pre.getParent(), web.getParent());
			assertEquals("file:///android_asset/" + name + ".html", shadowOf(pre).getLastLoadedUrl());
		}
		// The map holds the four preloaded names above plus one more entry.
		assertEquals(5, data.webViewMap.size());
	}

	@Test
	public void linksToOtherSitesOpenOutsideThePage() {
		MainActivity main = launch().get();
		WebView web = page(main);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String before = shadowOf(web).getLastLoadedUrl();
		// A link to another site is intercepted: the WebView loads nothing new, and an ACTION_VIEW
		// intent opens the URL outside the app.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/offer"));
		assertEquals(before, shadowOf(web).getLastLoadedUrl());
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://shop.example/offer", view.getDataString());
		// Asset links also return true, but the client loads them itself in the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/serviceListing.html"));
		assertEquals("file:///android_asset/serviceListing.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void openPageReusesPreloadedViewAndPreloadsItsLinks() {
		MainActivity main = launch().get();
		WebView preloaded = main.adlerData.webViewMap.get("serviceListing").webView;
		GenericActivity screen = open(main, "serviceListing").setup().get();
		idle();
		// The new screen shows the very WebView that was preloaded while on the main screen, now
		// made visible.
		assertSame(preloaded, page(screen));
		assertEquals(View.VISIBLE, preloaded.getVisibility());
		// pageSeqArray records the page opened on top.
		assertEquals("[serviceListing]", main.adlerData.pageSeqArray.toString());
		WebView detail = main.adlerData.webViewMap.get("serviceDetail").webView;
		assertEquals("file:///android_asset/serviceDetail.html", shadowOf(detail).getLastLoadedUrl());
		assertSame(screen.findViewById(R.id.webGeneric), detail.getParent());
		// The bridge's context now points at the new screen, so its calls act there.
		assertSame(screen, bridge(preloaded).mContext);
	}

	@Test
	public void openPageNotPreloadedLoadsItFresh() {
		MainActivity main = launch().get();
		// couponDetail was not preloaded, so a fresh WebView is made and stored in webViewMap
		// under that name.
		GenericActivity screen = open(main, "couponDetail").create().get();
		idle();
		WebView web = page(screen);
		assertEquals("file:///android_asset/couponDetail.html", shadowOf(web).getLastLoadedUrl());
		assertSame(web, main.adlerData.webViewMap.get("couponDetail").webView);
		assertNotSame(page(main), web);
	}

	@Test
	public void goBackFinishesScreenAndRebindsThePageBelow() {
		ActivityController<MainActivity> mainController = launch();
		MainActivity main = mainController.get();
		GenericActivity screen = open(main, "productListing").setup().get();
		// Pauses the main screen, as happens when another screen covers it.
		mainController.pause();
		assertEquals("javascript:destroyState()", shadowOf(page(main)).getLastLoadedUrl());
		// "#goBack" finishes the current screen and removes its entry from pageSeqArray, which
		// leaves it empty here.
		bridge(page(screen)).goToPage("#goBack", "productListing");
		assertTrue(screen.isFinishing());
		assertTrue(main.adlerData.pageSeqArray.isEmpty());
		mainController.resume();
		// When the screen below resumes, its page is asked to rebind through
		// AdlerStorage.reloadRebind.
		assertEquals("javascript:AdlerStorage.reloadRebind()", shadowOf(page(main)).getLastLoadedUrl());
	}
}
