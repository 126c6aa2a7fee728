package com.obdelix.SAT;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obdelix.framework.AdlerData;
import com.obdelix.framework.AdlerDom;
import com.obdelix.framework.AdlerJS;

import org.json.JSONException;

public class GenericActivity_native extends ActionBarActivity {

	private static final int REQUEST_IMAGE_CAPTURE = 0;
	public String nextPage = "";
	public String id = "";
	public AdlerData adlerData = null;
	public AdlerJS adlerJs = null;

	WebView webGeneric = null;
	FrameLayout frameLayout = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		nextPage = getIntent()
				.getStringExtra(AdlerJS.NEXT_PAGE);

		if (adlerData == null) {
			adlerData = (AdlerData) getApplicationContext();
		}

		setContentView(R.layout.page2);
		webGeneric = (WebView) findViewById(R.id.web2);
		// Overwrites the shared spinner slot with this screen's spinner.
		adlerData.spinner = (ProgressBar) findViewById(R.id.spinner);
		// binds this screen's own views to the actions of assets/js/home_action.js
		adlerData.adlerDom = new AdlerDom(this);
		adlerData.getPageActions("content2.html", adlerData.adlerDom);
		try {
			// Runs after getPageActions has filled this AdlerDom; a JSONException is only logged
			// and the page still loads.
			adlerData.adlerDom.dataBinder();
		} catch (JSONException e) {
			Log.d("AdlerDom", e.toString());
		}
		
		// This local variable shadows the adlerJs field, so the field stays null.
		AdlerJS adlerJs = new AdlerJS(this, adlerData, webGeneric, MainActivity.class, GenericActivity_native.class);
		// Page scripts reach the bridge under the global name "Android".
		webGeneric.addJavascriptInterface(adlerJs, "Android");
		webGeneric.getSettings().setJavaScriptEnabled(true);
		// Set before loadUrl so that links on the first page already go through the asset filter.
		webGeneric.setWebViewClient(new AssetLinkClient());
		webGeneric.setWebChromeClient(new WebChromeClient());
		webGeneric.getSettings().setAppCacheEnabled(true);
		webGeneric.getSettings().setDatabaseEnabled(true);
		webGeneric.getSettings().setDomStorageEnabled(true);
		webGeneric.loadUrl("file:///android_asset/content2.html");
	}

	/** Keeps the app's own pages in the WebView that holds the bridge; AdlerData's WebViews use it too. */
	public static class AssetLinkClient extends WebViewClient {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // An asset URL is reloaded in the same view, and returning true tells the WebView
	            // the navigation is handled.
	            if (isAssetUrl(url)) {
	                view.loadUrl(url);
	                return true;
	            }
	            // Any other URL, http included, is offered to an external app. If no app can open
	            // it the exception is swallowed, and the WebView still does not load the URL
	            // because true is returned.
	            try {
	                view.getContext().startActivity(
	                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	            } catch (ActivityNotFoundException e) {}
	            return true;
	        }
	}

	public static boolean isAssetUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		return "file".equalsIgnoreCase(uri.getScheme())
				&& (uri.getAuthority() == null || uri.getAuthority().isEmpty())
				&& path != null && path.startsWith("/android_asset/")
				&& !path.contains("..");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_CAPTURE) {

			// The form is restored even when the capture was cancelled.
			String javascript = "javascript:AdlerMemory.restoreFormFromMemory()";
			webGeneric.loadUrl(javascript);

			if (resultCode == GenericActivity_native.RESULT_OK) {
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
		// Unlike GenericActivity, this only saves storage and does not call destroyState.
		adlerData.saveLocalStorage();
		super.onDestroy();
	}
}
