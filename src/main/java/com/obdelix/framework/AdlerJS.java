/*
 * Exposes native actions to JavaScript in a WebView: each @JavascriptInterface method can be
 * called from the page and works through the hosting activity mContext and the shared application
 * state AdlerData. Navigation opens genericActivityClass for each page and records page names in
 * adlerData.pageSeqArray. Dial, SMS, email and map calls start system intents, while slower work
 * goes to AdlerAsyncTask or Communicator. android_xmlhttp backs an XMLHttpRequest-like call: it
 * returns at once in asynchronous mode, or blocks until Communicator signals completion. goToPage,
 * alert and loaded post their view work to the UI thread, because bridge calls arrive on a WebView
 * background thread.
 */
package com.obdelix.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.obdelix.framework.mediaPlayer.Media;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdlerJS extends ActionBarActivity {
	/**
	 * Starts as the constructor argument; setLocation, getId, setId and put replace it with the
	 * application context cast to AdlerData.
	 */
	AdlerData adlerData = null;
	public ActionBarActivity mContext = null;
	/**
	 * Intent extra key that carries the page name to the started activity.
	 */
	public static final String NEXT_PAGE = "com.example.demo.nextpage";
	public static final String EXTRA_ID  = "com.example.demo.id";
	public static final String EXTRA_HTML  = "com.example.demo.html";
	WebView webView = null;
	Class mainActivityClass = null;
	Class genericActivityClass = null;
	String domId = "";
	JSONArray soundArray = null;
	
	public AdlerJS (ActionBarActivity _mContext, AdlerData _adlerData, WebView _webView, Class _mainActivityClass, Class _genericActivityClass){
		mContext = _mContext;
		adlerData = _adlerData;
		webView = _webView;
		mainActivityClass = _mainActivityClass;
		genericActivityClass = _genericActivityClass;
	}
    
    @JavascriptInterface
    public void goToPage(String _nextPage, String _currentPage) {
        // #goBack pops the last recorded page name and finishes mContext; _currentPage is not read
        // on either path.
        if (_nextPage.equals("#goBack")){
            int lastPageNo = adlerData.pageSeqArray.size() - 1;
            adlerData.pageSeqArray.remove(lastPageNo);
            mContext.finish();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(mContext, genericActivityClass);
                        intent.putExtra(NEXT_PAGE,_nextPage);
                        mContext.startActivity(intent);
                        // The page name is appended only after startActivity returns, so a start
                        // that throws leaves the sequence unchanged.
                        adlerData.pageSeqArray.add(_nextPage);
                    } catch (Exception ex) {
                        Log.d("ERROR",ex.getMessage());
                    }
                }}
            );
        }
    }
    
    @JavascriptInterface
    public void setLocation(String longi, String lati){
     	// Requires the Application subclass to be AdlerData, otherwise the cast throws
     	// ClassCastException.
     	adlerData = (AdlerData) mContext.getApplicationContext() ;
    	adlerData.setLocation(longi, lati) ;
    }
    
    @JavascriptInterface
    public void returnHold(String hold){
     	adlerData.HOLD = hold ;
    }
    
    @JavascriptInterface
    public void init() {
    }
    
    @JavascriptInterface
    public String getId(){
     	adlerData = (AdlerData) mContext.getApplicationContext() ;
    	return adlerData.getId() ;
    }
    
    /**
     * The two-argument form stores the value with the type "String".
     */
    @JavascriptInterface
    public void setId(String id, String storeName){
     	adlerData = (AdlerData) mContext.getApplicationContext() ;
    	adlerData.setId(id, storeName, "String") ;
    }
    @JavascriptInterface
    public void setId(String id, String storeName, String type){
     	adlerData = (AdlerData) mContext.getApplicationContext() ;
    	adlerData.setId(id, storeName, type) ;
    }
    
    @JavascriptInterface
    public void put(String name, String value, String type) {
 	
     	adlerData = (AdlerData) mContext.getApplicationContext() ;
    	adlerData.put(name, value, type);
    }

	/**
	 * Writes to standard output, which Android routes to logcat.
	 */
	@JavascriptInterface
	public void device_log(String msg) {
		System.out.println(msg);
	}


   	/**
   	 * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call,
   	 * so no call permission is needed.
   	 */
   	@JavascriptInterface
	public void dial(String numTel) {
		try { 
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
			phoneIntent.setData(Uri.parse("tel:" + numTel));
			mContext.startActivity(phoneIntent); 
		} catch (Exception ex){
			Log.d("Phone",ex.getMessage());
		}
	}
  
   	@JavascriptInterface
	public void sms(String numTel){
		try { 
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.setData(Uri.parse("sms:"+numTel)); 
			mContext.startActivity(intent); 
			} catch (Exception ex){
				Log.d("SMS",ex.getMessage());
			}
	}
   
   	/**
   	 * The subject is the fixed text SUBJECT, and the chooser lets the user pick the mail app.
   	 */
   	@JavascriptInterface
	public void email(String email) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
			    Uri.fromParts("mailto", email, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT");
			mContext.startActivity(Intent.createChooser(emailIntent, "Send email...")); 
		} catch(Exception ex) {
			Log.d("email",ex.getMessage());
		}
	
	} 

   	/**
   	 * AdlerAsyncTask receives the DOM id first and the action name second, and the result is
   	 * reported back into the page through webView.
   	 */
   	@JavascriptInterface
	public void showAddressList(String _domId) {
		AdlerAsyncTask task = new AdlerAsyncTask(mContext, webView, adlerData);
		task.execute(_domId,"showAddressList");
	}
   	
   	@JavascriptInterface
	public void takeNSavePicture(String _domId) {
		AdlerAsyncTask task = new AdlerAsyncTask(mContext, webView, adlerData);
		task.execute(_domId,"takeNSavePicture");
	}

    /**
     * Shows a long toast centred on screen; the toast is built on the UI thread.
     */
    @JavascriptInterface
	public void alert(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try { 
		    		
					Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}catch(Exception ex){
					Log.d("ERROR",ex.getMessage());
				}
			}});
	}

	/**
	 * The page signals that it has loaded; the spinner is hidden on the UI thread because views
	 * may only be changed there.
	 */
	@JavascriptInterface
	public void loaded() {
    	runOnUiThread(new Runnable() {
			@Override
            public void run() {
				adlerData.spinner.setVisibility(View.GONE);
            }});
	}


   	/**
   	 * The path and quality are passed as strings after the action name; for example, quality 80
   	 * becomes "80".
   	 */
   	@JavascriptInterface
	public void readImage(String _domId, String imagePath, int compressQuality) {
		AdlerAsyncTask task = new AdlerAsyncTask(mContext, webView, adlerData);
		task.execute(_domId,"readImage",imagePath,""+compressQuality);
	}
	
   	/**
   	 * Uri.encode escapes spaces, & and other reserved characters, so each address stays inside its
   	 * own saddr or daddr parameter.
   	 */
   	@JavascriptInterface
	public void direction(String startAddress, String endAddress){
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				  Uri.parse("http://maps.google.com/maps?saddr=" + Uri.encode(startAddress) + "&daddr=" + Uri.encode(endAddress))); 
		mContext.startActivity(intent); 
	}
  
    /**
     * Returns "" in asynchronous mode, where the answer arrives later through
     * AdlerNet.device_callback with this id. In synchronous mode it returns a JSON string holding
     * status, readyState and data.
     */
    @JavascriptInterface
    public String android_xmlhttp(String id, String method, String url, String async, String requestHeaders, String data ){

		AdlerHTTP adlerHTTP = new AdlerHTTP();

		adlerHTTP.method = method;
		adlerHTTP.url = url;
		adlerHTTP.inputData = data;
		adlerHTTP.webView = webView;
		adlerHTTP.id = id;
		adlerHTTP.adlerData = adlerData;
		try {
			// A malformed header string leaves requestHeaders null, and the request then goes out
			// without headers.
			adlerHTTP.requestHeaders = new JSONArray(requestHeaders); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// set before the request starts, so its answer takes the path that this call waits on
		adlerHTTP.async = !async.equals("FALSE");
		Communicator xmlHTTPCommunicator = new Communicator(adlerHTTP);
		xmlHTTPCommunicator.execute();

	    // Only the exact strings TRUE and FALSE are recognised: "true" or "" also set async to
	    // true above and make this method return "" below.
	    if (async.equals("TRUE")){
	    	
		    return "";
	    
	    } else {

	    	if ( async.equals("FALSE")){
		    	JSONObject resp = new JSONObject();
	    		try {
		    		// block until the communicator notifies completion
		    		synchronized (adlerHTTP) {
		    			// The loop rechecks done, so a completion that happened before wait()
		    			// needs no wait, and a spurious wakeup cannot make this method return
		    			// early.
		    			while (!adlerHTTP.done)
	  		    			adlerHTTP.wait();
		    		}
		    		// For a 200 reply with body "ok\n", the result is
		    		// {"status":200,"readyState":4,"data":"ok\n"}.
		    		resp.put("status",adlerHTTP.status);
		    		resp.put("readyState",4);
		    		resp.put("data", adlerHTTP.outputData);
	    		}catch (Exception ex) {}
			  
		    	return resp.toString();
		    
	    	} else {
	    		return "";
	    	}
	    }
    
	}

	@JavascriptInterface
    public void setItem(String key, String data) {
		try {
			adlerData.setItem(key, data);
			
		} catch (Exception ex) {
			System.out.println("error during set Item for " + key +" "+ex.getMessage());
		}
	}
	
	@JavascriptInterface
    public String getItem(String key) {
			// A missing key (null) and any exception both come back as an empty string.
			String ret = "";
		try {
			ret = adlerData.getItem(key);
			if (ret == null){
				ret = "";
			}
		} catch (Exception ex) {

		}
		return ret;
	}
	  
	@JavascriptInterface
	public  void showAlert(String title, String message, int icon, String onOk, String onCancel) {
		
		// onOk and onCancel are JavaScript source that is run in the page through a javascript:
		// URL when the matching button is pressed.
		new AlertDialog.Builder(mContext)
	    .setTitle(title)
	    .setMessage(message)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// The Runnable is called directly, so the script is loaded on the thread that
	        	// handles the click.
	        	new Runnable() {
                    @Override
                    public void run() {
                		String jsFunction = "javascript:"+onOk;
                    	webView.loadUrl(jsFunction);  
                      }
        		}.run();
	        	
	        }})
	    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	new Runnable() {
                    @Override
                    public void run() {
                		String jsFunction = "javascript:"+onCancel;
                    	webView.loadUrl(jsFunction);  
                      }
        		}.run();
            	
	        }})
	     .show();
    }
 	
    @JavascriptInterface
    public void stopPlayer() {
		Media player;
		try {
			// A new Media is built for each call, and any failure is ignored.
			player = new Media(mContext, adlerData);
			player.stopPlayer();
		} catch (Exception ex) {
			
		}
	}

    @JavascriptInterface
	public void removeSplashScreen() {
	}

    @JavascriptInterface
	public void playPause() {
		try {
			// Toggles the shared player held in AdlerData; a missing player throws, and the
			// exception is ignored.
			if (adlerData.mediaPlayer.isPlaying()) {
				adlerData.mediaPlayer.pause();
			} else {
				adlerData.mediaPlayer.start();
			}
		} catch (Exception ex) {
			
		}
	}

    @JavascriptInterface
	public void flip() {
	}

    @JavascriptInterface
	public void playSound(String soundList) {
    	try{
			// Invalid JSON returns without playing anything; the parsed array is kept in
			// soundArray.
			soundArray = new JSONArray(soundList);
    	}catch(Exception ex) {
			return;
		}
    	try {
			Media player;
			player = new Media(mContext, adlerData);
			player.playSound(soundArray);
    		
    	} catch (Exception ex){
			Log.d("ERROR",ex.getMessage());
    		
    	}
	}




}
