/*
 * Runs one AdlerHTTP request off the UI thread and hands the result back. doInBackground sends a
 * GET when the method is GET in any letter case, and a POST for every other method, filling status
 * and outputData. onPostExecute then either calls AdlerNet.device_callback in the page with the
 * id, status and Base64 body, or sets done and wakes a caller blocked in AdlerJS.android_xmlhttp.
 * Cookies carry over from one request to the next as a Base64 string of a serialized
 * SerializableCookie array kept in AdlerData, loaded before and saved after each request.
 */
package com.obdelix.framework;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Communicator extends AsyncTask<Void, Void, Void> {

	/**
	 * Shared with the caller, which reads status, outputData and done that this task writes.
	 */
	private AdlerHTTP adlerHTTP;

	public Communicator(AdlerHTTP _adlerHTTP) { 
		adlerHTTP = _adlerHTTP;
  	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// Any method other than GET, such as PUT or DELETE, goes out as a POST with inputData as
		// its body.
		if( adlerHTTP.method.equalsIgnoreCase("GET") ) 
            executeHTTPRequest(0);
        else
            executeHTTPRequest(1);

        return null;
	}
	
	
	@Override
    protected void onPostExecute(Void result) {
		try{
	    	// async is set by the caller before execute, so it decides here whether the page is
	    	// called back or a waiting thread is woken.
	    	if (adlerHTTP.async) {
	            // The body is Base64-encoded from its bytes in the platform default charset before
	            // being placed in the JavaScript call.
	            String data = Base64.encodeToString(adlerHTTP.outputData.getBytes(), Base64.DEFAULT);
				
	    		// For example, id 7 and status 200 give
	    		// javascript:AdlerNet.device_callback('7','200','<Base64 body>').
	    		String jsFunction = "javascript:AdlerNet.device_callback('"+adlerHTTP.id+"','"+adlerHTTP.status+"','"+data+"')";
	        	adlerHTTP.webView.loadUrl(jsFunction);  

	    		} else {
	    		// wake the caller waiting in synchronous mode
	    		synchronized(adlerHTTP) {
	    			// Setting done inside the monitor before notify lets a waiter that has not yet
	    			// reached wait() see done and skip waiting.
	    			adlerHTTP.done = true;
	    			adlerHTTP.notify();
	    		}
	    	}
    	} catch (Exception ex) {
    		Log.d("Coupons",ex.toString());
    	}
     }


	/**
	 * method 1 means POST and any other value means GET. If the request itself fails, status stays
	 * 0 and outputData stays empty.
	 */
	public void executeHTTPRequest(int method) {
		BufferedReader in = null;

		try { 
			DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.useragent" ,"android");

            // Cookies saved by earlier requests are restored into a fresh store; with none stored,
            // the client keeps its default store.
            List<Cookie> cookieList = loadSharedCookies();

            if ( cookieList != null ) {
                BasicCookieStore cookieStore = new BasicCookieStore();
                for ( int i=0; i< cookieList.size(); i++ ){
                    cookieStore.addCookie(cookieList.get(i));
                }
                httpClient.setCookieStore(cookieStore);
            }

            HttpPost routePost = null;
            HttpGet routeGet = null;
            
            if ( method == 1 ) {
            	routePost = new HttpPost();
            } else {
            	routeGet = new HttpGet();
            	
            }
			// Each header is an object with name and value. The catch surrounds the whole loop, so
			// a bad entry or a null requestHeaders stops all the remaining headers from being set.
			try {
	            for (int i = 0; i<adlerHTTP.requestHeaders.length() ; i++){
	    	        JSONObject header = adlerHTTP.requestHeaders.getJSONObject(i);
        	        
        	           if ( method == 1 ){
        	        	   routePost.setHeader(header.getString("name"),header.getString("value"));
        	           } else {
        	        	   routeGet.setHeader(header.getString("name"),header.getString("value"));
        	               }

	            }
			}catch (Exception ex) {}	
			
			if ( method == 1) {
				
				// The POST body is sent as UTF-8 text.
				StringEntity stringentity = new StringEntity(adlerHTTP.inputData, "UTF-8");
				routePost.setEntity(stringentity);
			}
			
			
			HttpResponse response ;
			
			try {
				if (method == 1) {
					routePost.setURI(new URI(adlerHTTP.url));
					response = httpClient.execute(routePost);						
				} else {
					routeGet.setURI(new URI(adlerHTTP.url));
					response = httpClient.execute(routeGet);
				}
				adlerHTTP.status = response.getStatusLine().getStatusCode();

	            // All cookies now in the client's store, restored ones included, are written back
	            // so the next request starts from them.
	            List<Cookie> cookies = httpClient.getCookieStore().getCookies();

	            saveSharedCookies(cookies);

	            in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
	            
				} catch (Exception ex) {
					Log.d(" io error ",ex.toString());
				}

			// Each line gets the system line separator appended, so a body "a\nb" with separator
			// "\n" becomes "a\nb\n".
			if (in != null) {
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				adlerHTTP.outputData = sb.toString();
			}
		
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.d("BBB",e.toString());
					
				}
			}
			
		}
	}

	/**
	 * Wraps each Cookie in a SerializableCookie, Java-serializes the array, Base64-encodes the
	 * bytes and hands the text to AdlerData.setCookie.
	 */
	private void saveSharedCookies(List<Cookie> cookies){

        SerializableCookie[] serializedCookies = new SerializableCookie[cookies.size()];
        for (int i = 0; i < cookies.size(); i++) {

            serializedCookies[i] = new SerializableCookie(cookies.get(i));
        }

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oOut = new ObjectOutputStream(bOut);
            oOut.writeObject(serializedCookies);


            byte[] data = bOut.toByteArray();
            oOut.close();
            bOut.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Base64OutputStream base64OutputStream = new Base64OutputStream(out, Base64.DEFAULT);
            base64OutputStream.write(data);
            base64OutputStream.close();

            out.close();

            adlerHTTP.adlerData.setCookie(new String(out.toByteArray()));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses saveSharedCookies. It returns null when nothing usable is stored or reading fails,
     * which leaves the caller without a restored cookie store.
     */
    private List<Cookie> loadSharedCookies() {
        List<Cookie> ret = null;

        String cookieMetadata = adlerHTTP.adlerData.getCookie();

        byte[] objectBytes = cookieMetadata.getBytes();

        // A stored string of length 0 or 2 is treated as holding no cookies and is skipped.
        if (objectBytes.length != 0 && objectBytes.length != 2) {
            ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
            Base64InputStream in = new Base64InputStream(bais, Base64.DEFAULT);

            ObjectInputStream ois = null;
            ret = new ArrayList<Cookie>();
            try {
                ois = new ObjectInputStream(in);
                SerializableCookie[] serializedCookies = (SerializableCookie[]) ois.readObject();
                for (int i = 0; i < serializedCookies.length; i++) {
                    Cookie cookie = serializedCookies[i].getCookie();
                    ret.add(cookie);
                }
            } catch (IOException e) {
                e.printStackTrace();
                ret = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                ret = null;
            } finally {
                try {
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return ret;
    }

}
