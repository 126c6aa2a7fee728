/*
 * Entry screen: loads the start page named by AdlerData.getEntryPage into a WebView, reusing the
 * cached one from webViewMap when it exists, as GenericActivity does. On a fresh load it also
 * records MainActivity and GenericActivity as AdlerData's activity classes, then starts preloading
 * with AdlerAsyncTask. After an image capture it restores the form and, when the result is OK,
 * passes AdlerData's domId and returnJSON to AdlerCallback.AssignImageId. Pause and destroy save
 * local storage and call destroyState.
 */
package com.obdelix.SAT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class MainActivity extends ActionBarActivity {
    
	// onActivityResult acts only on results carrying this request code.
	private static final int REQUEST_IMAGE_CAPTURE = 0;

	private FrameLayout frameLayout = null;
	public String nextPage = "";
	public String typeMain = "";
	public String homeData = "";
	public AdlerData adlerData = null;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.view_generic_web);
		if (adlerData == null) {
			adlerData = (AdlerData) getApplicationContext();
		}

		frameLayout = (FrameLayout) findViewById(R.id.webGeneric);
		adlerData.spinner = (ProgressBar) findViewById(R.id.spinner);

		// The entry page string is used unchanged both as the map key and as the URL given to
		// loadWebView; no asset path is built from it.
		String startPage = adlerData.getEntryPage();
		Object obj = adlerData.webViewMap.get(startPage);

		if (obj == null) {			
			try {
				// The activity classes are registered only on a fresh load, not when a cached view
				// is reused.
				adlerData.mainActivityClass = MainActivity.class;
				adlerData.genericActivityClass = GenericActivity.class;				
				webView = adlerData.loadWebView(this, startPage, webView,frameLayout, false);
				
				AdlerAsyncTask preLoad = new AdlerAsyncTask(this, frameLayout, adlerData);
				preLoad.execute(startPage, "preLoadPages");
				
				
			} catch (Exception e) {
				System.out.println("Error during webView load"+ e.getMessage());
			}
		} else {
			WebInfo info = (WebInfo) obj;
			this.webView = info.webView;
			FrameLayout oldLayout = info.frameLayout;
			// The view must leave its old parent before addView, or addView throws
			// IllegalStateException.
			if (oldLayout != null) // means currently shown on the screen
			{
				oldLayout.removeView(this.webView);
				this.frameLayout.addView(this.webView);
				this.webView.setVisibility(View.VISIBLE);
				info.refresh(this, this.frameLayout);
			} else {
				adlerData.webViewMap.remove(startPage);
				webView = adlerData.loadWebView(this, startPage, webView,frameLayout, false);
			}
		}
	}

	// Looks up this package's declared activities and prints only their indices; it throws
	// NameNotFoundException when the package is not found.
	private void getActivityList() throws PackageManager.NameNotFoundException {
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageInfo("com.obdelix.SAT",
				PackageManager.GET_ACTIVITIES);
		ActivityInfo activities[] = info.activities;

		for (int c = 0; c < activities.length; c++) {
			System.out.println(c);
		}
	}

	// Intentionally saves no instance state
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.	
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMAGE_CAPTURE) {

			String javascript = "javascript:AdlerMemory.restoreFormFromMemory()";
			webView.loadUrl(javascript);

			if (resultCode == MainActivity.RESULT_OK) {
				// domId and returnJSON are inserted as-is inside single quotes, so they must
				// contain no quote or backslash to form valid JavaScript.
				javascript = "javascript:AdlerCallback.AssignImageId('"+adlerData.domId+"','"+adlerData.returnJSON+"')";
				webView.loadUrl(javascript);
				
				Toast toast = Toast.makeText(this, "Image saved",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	@Override
	public void onResume() {
		// Here super runs before the reload, whereas GenericActivity calls reloadRebind first.
		super.onResume();
		try {
			String javascript = "javascript:AdlerStorage.reloadRebind()";
			webView.loadUrl(javascript);
		} catch (Exception e) {}
	}
	
	@Override
	public void onPause() {
		try {
			adlerData.saveLocalStorage();
			String javascript = "javascript:destroyState()";
			webView.loadUrl(javascript);
		} catch (Exception e) {}
		
		super.onPause();
	}
	@Override
	public void onDestroy() {
		System.out.println(" on destroy being called from Main");
		// Not guarded, so it relies on webView having been set in onCreate. destroyState runs
		// before saveLocalStorage here, the reverse of the order in onPause.
		String javascript = "javascript:destroyState()";
		webView.loadUrl(javascript);
		adlerData.saveLocalStorage();
		super.onDestroy();
	}
}
