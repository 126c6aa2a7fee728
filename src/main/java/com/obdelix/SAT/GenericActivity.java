/*
 * Shows one app page in a WebView owned by the shared AdlerData application object, reusing the
 * cached WebView when webViewMap already holds one for the requested page. onCreate reads the page
 * key from the intent, turns it into an asset file URL using the page details, and then either
 * builds a new WebView through loadWebView or moves the cached one into this screen's FrameLayout.
 * After either path it starts an AdlerAsyncTask to preload more pages: a new page passes the file
 * URL, a reused page passes the bare key. The lifecycle callbacks run page JavaScript
 * (AdlerStorage.reloadRebind, destroyState, AdlerMemory.restoreFormFromMemory) and save local
 * storage.
 */
package com.obdelix.SAT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obdelix.framework.AdlerAsyncTask;
import com.obdelix.framework.AdlerData;
import com.obdelix.framework.AdlerData.WebInfo;
import com.obdelix.framework.AdlerJS;

import org.json.JSONObject;

public class GenericActivity extends ActionBarActivity {

	/**
	 * onActivityResult acts only on results carrying this request code; results with any other
	 * code are ignored.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 0;
	/**
	 * Page key from the NEXT_PAGE extra; it serves as the webViewMap key and as the fallback file
	 * name.
	 */
	public String nextPage = "";
	public String id = "";
	public AdlerData adlerData = null;
	public AdlerJS adlerJs = null;

	WebView webGeneric = null;
	FrameLayout frameLayout = null;
	/**
	 * Copy of the page key kept so that onResume can find this page's cached entry in webViewMap.
	 */
	String currentPage = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		nextPage = getIntent()
				.getStringExtra(AdlerJS.NEXT_PAGE);

		// The field always starts null, so this always casts the application context, which must
		// be an AdlerData or the cast throws ClassCastException.
		if (adlerData == null) {
			adlerData = (AdlerData) getApplicationContext();
		}

		setContentView(R.layout.view_generic_web);
		frameLayout = (FrameLayout) findViewById(R.id.webGeneric);
		// The shared spinner slot is overwritten on every create, so it holds the spinner of the
		// most recently created screen.
		adlerData.spinner = (ProgressBar) findViewById(R.id.spinner);

		// A non-null entry is a WebInfo cached under this page key.
		Object obj = adlerData.webViewMap.get(nextPage);
		currentPage = nextPage;

		if (obj == null) {
			try { 
				JSONObject pageDetails = adlerData.getPageDetails(nextPage);

				String filePath = "file:///android_asset/" + nextPage
						+ ".html";
							
				try{
					filePath = "file:///android_asset/" + pageDetails.get("pageName")
							+ "." + pageDetails.get("extension");
				}catch (Exception e){}
				
				webGeneric = adlerData.loadWebView(this, filePath, webGeneric,
						frameLayout, false);
				// preload the pages reachable from this one
				AdlerAsyncTask preLoad = new AdlerAsyncTask(this, frameLayout,
						adlerData);
				preLoad.execute(filePath, "preLoadPages");
			} catch (Exception e) {
				// A failure in getPageDetails or loadWebView is only printed, and the screen is
				// left without a loaded page.
				System.out.println("Error during webView load"
						+ e.getMessage());
			}
		} else {
			WebInfo info = (WebInfo) obj;
			this.webGeneric = info.webView;
			FrameLayout oldLayout = info.frameLayout;
			// A non-null layout means the cached view still has a parent; it must be removed
			// first, because addView throws IllegalStateException for a view that already has a
			// parent.
			if (oldLayout != null)// means currently shown on the screen
			{
				oldLayout.removeView(this.webGeneric);
				this.frameLayout.addView(this.webGeneric);
				this.webGeneric.setVisibility(View.VISIBLE);
				info.refresh(this, this.frameLayout);
			} else {
				// The detached cache entry is discarded and the page is rebuilt from its asset
				// path. This branch is not inside a try, so a getPageDetails exception leaves
				// onCreate.
				adlerData.webViewMap.remove(nextPage);
				JSONObject pageDetails = adlerData.getPageDetails(nextPage);

				String filePath = "file:///android_asset/" + nextPage
						+ ".html";
				try{
					filePath = "file:///android_asset/" + pageDetails.get("pageName")
							+ "." + pageDetails.get("extension");
				}catch (Exception e){}
				
				webGeneric = adlerData.loadWebView(this, filePath, webGeneric,
						frameLayout, false);
			}
			
		    AdlerAsyncTask preLoad = new AdlerAsyncTask(this, frameLayout, adlerData);
		    // Unlike the fresh-load path, this passes the page key rather than the file URL.
		    preLoad.execute(nextPage, "preLoadPages");

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_CAPTURE) {

			// The form is restored whatever the result code, so a cancelled capture also restores
			// it.
			String javascript = "javascript:AdlerMemory.restoreFormFromMemory()";
			webGeneric.loadUrl(javascript);

			if (resultCode == GenericActivity.RESULT_OK) {
				Toast toast = Toast.makeText(this, "Image saved",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	// Intentionally saves no instance state
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key is consumed, so no options menu opens.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Guarded because webGeneric can be null when the page failed to load; saveLocalStorage
		// still runs after it.
		try {
			String javascript = "javascript:destroyState()";
			webGeneric.loadUrl(javascript);
		} catch (Exception e) {}
		adlerData.saveLocalStorage();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		try {
			String javascript = "javascript:AdlerStorage.reloadRebind()";
			// Looks the view up by currentPage rather than using webGeneric. A missing entry
			// throws, the exception is swallowed, and super.onResume still runs.
			Object obj = adlerData.webViewMap.get(currentPage);
			WebInfo info = (WebInfo) obj;
			info.webView.loadUrl(javascript);
		} catch (Exception e) {}
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			// Storage is saved before destroyState; if saving throws, destroyState is skipped.
			adlerData.saveLocalStorage();
			String javascript = "javascript:destroyState()";
			webGeneric.loadUrl(javascript);
		} catch (Exception e) {}

		super.onPause();
	}
}
