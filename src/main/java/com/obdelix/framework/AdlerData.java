package com.obdelix.framework;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obdelix.SAT.GenericActivity_native;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

        public class AdlerData extends Application {
        	
        	/**
        	 * Set in onCreate, so getInstance returns null until the Application has been created.
        	 */
        	private static AdlerData singleton;
        	
        	public  String HOLD = null;
        	public JSONObject adlerJSON = null;
        	public String homeData = null;
        	private String longi = "-73.954377";
        	private String lati = "40.81207";
        	public MediaPlayer mediaPlayer = null;
        	
        	public AdlerDom adlerDom = null;
        	public String domId = null;
        	/**
        	 * Set by AdlerAsyncTask.takeNSavePicture to the Base64 form of {"file":"<path>"}.
        	 */
        	public String returnJSON = null;
        	public ProgressBar spinner = null;
        	
        	/**
        	 * Handed to each AdlerJS built in loadWebView; both stay null until assigned from
        	 * outside.
        	 */
        	public Class mainActivityClass = null;
        	public Class genericActivityClass = null;
        	
        	
         	/**
         	 * Replaced by the entryPage value from flowInfo.json in getEntryPage.
         	 */
         	private String entryPage = "index";
         	/**
         	 * Null until getEntryPage parses the flow; entries are read for pageName, extension,
         	 * path and href.
         	 */
         	public JSONArray pages = null;
         	
         	public String sharedCookie = "";
        	public JSONObject ids = new JSONObject ();
        	public JSONObject ADLER = new JSONObject ();
        	public HashMap localStorage = new HashMap();
        	
         	/**
         	 * Built-in flow text; getEntryPage overwrites it with the asset text and parses only
         	 * that.
         	 */
         	private String flowString = "{pages\": [" +

        "{\"pageName\": \"index\"," +

        "\"href\": [\"serviceListing\",\"productListing\",\"couponListing\",\"businessListing\"]}," +

        		"{\"pageName\": \"serviceListing\"," +

        "\"href\": [\"serviceDetail\"]}," +

        		"{ \"pageName\": \"productListing\"," +

        "\"href\": [\"productDetail\"]}," +
        		"{\"pageName\": \"couponListing\"," +

        "\"href\": [\"couponDetail\"]}," +

        		"{\"pageName\": \"businessListing\"," +

        "\"href\": [\"businessDetail\" ]}," +

               		"{\"pageName\": \"couponDetail\"," +

        "\"href\": []}," +

        		"{\"pageName\": \"serviceDetail\"," +

        "\"href\": []}," +

        		"{\"pageName\": \"productDetail\"," +

        "\"href\": []}," +

               		"{\"pageName\": \"businessDetail\"," +

        "\"href\": []}]," +

        "\"entryPage\": \"index\"," +	

        "\"pageTemplate\": null}";
         	
        			/**
        			 * loadLocalStorage reads the saved file only while this is false.
        			 */
        			public boolean localStorageInit = false;
        			/**
        			 * Keyed by page base name with no folder and no extension, for example
        			 * "serviceDetail" for ".../serviceDetail.html".
        			 */
        			public HashMap < String, WebInfo> webViewMap = new HashMap < String, WebInfo> ();
        			public ArrayList<String> pageSeqArray =  new ArrayList<String> ();
         		
        			public AdlerData getInstance ()
        			{
        				return singleton;
        			}

        			/**
        			 * Ties one page's WebView to its JS bridge and to the context and frame
        			 * currently hosting it.
        			 */
        			public class WebInfo
        			{
        				public String pageName = "";
        				public Context  context = null;
                        public FrameLayout frameLayout = null;
        				public WebView webView = null;
        				public AdlerJS adlerJs = null;
                        
        				/**
        				 * Repoints the entry and its bridge at a new host; _context must be an
        				 * ActionBarActivity or the cast throws.
        				 */
        				public void refresh (Context _context, FrameLayout _frameLayout)
        				{
        					frameLayout = _frameLayout;
        					context = _context;
        					adlerJs.mContext = (ActionBarActivity)_context;
        				}
        			}
        			

        			public void onCreate(){
        			    super.onCreate();
                        try {
                            // Storage is loaded before the singleton is published; any failure is
                            // swallowed and the map stays empty.
                            loadLocalStorage();
                        }
                        catch (Exception e){}
        			    singleton = this;
                        
        			}
         		
        			/**
        			 * openFileInput throws when nothing has been saved yet; that and unreadable
        			 * data are swallowed, leaving the current map in place.
        			 */
        			public void loadLocalStorage()
        			{	
        				if (localStorageInit == false)
        				{
            				Context context = getApplicationContext ();
            				try
            				{
            					Object ls = readObject (context, "localStorage");
            					if (ls != null)
            					{
            						// The stored map replaces the current one entirely, so items
            						// set before loading are dropped.
            						localStorage = (HashMap) ls;
            					}
            				}
            				catch (Exception e)
            				{
            					
            				}
        				}
        			}
        			
        			public void addWebInfo(String pageName,  WebView webView,AdlerJS adlerJs, FrameLayout  frameLayout, Context context ) 
        			{
        				WebInfo webInfo = new WebInfo ();
        				String [] tokens = pageName.split("/");
        				int tokenLen = tokens.length;
        				tokens = tokens[tokenLen - 1].split("\\.");

        				webInfo.pageName = pageName;
        				webInfo.webView = webView;
        				webInfo.context = context;
        				webInfo.adlerJs  = adlerJs;
        				webInfo.frameLayout  = frameLayout;
        				webViewMap.put (tokens[0], webInfo);
        			}
         		
        			/**
        			 * Uses the same key derivation as addWebInfo and returns null for an
        			 * unregistered page.
        			 */
        			public Object getWebInfo (String pageName)
        			{
        				String [] tokens = pageName.split("/");
        				int tokenLen = tokens.length;
        				tokens = tokens[tokenLen - 1].split("\\.");
        				WebInfo webInfo = webViewMap.get (tokens[0]);
        				return webInfo;	
        			}

         	
        			public ArrayList loadNextPage (String _currentPage)
        			{
        				ArrayList <String>pageList = new ArrayList <String> ();
        				try
        				{
        					// A null pages, before the flow is loaded, throws here; the catch logs
        					// it and an empty list is returned.
        					int pageLength = pages.length ();
        					for (int i = 0; i < pageLength; i++)
        					{
        						JSONObject pg = pages.getJSONObject (i);
        						String pageName = pg.getString ("pageName");
        						if (pageName.equals(_currentPage))
        						{
        							// The value is unused, but the key is required: a current
        							// entry without extension aborts the scan, and the list comes
        							// back empty.
        							String extension = pg.getString ("extension");
        							JSONArray href = pg.getJSONArray ("href");
        							for (int j = 0; j < href.length (); j++)
        							{
        								String _page = href.getString (j);
        								// Unknown href names resolve to the index defaults, so
        								// they yield the index URL rather than being skipped.
        								JSONObject _pageDetail = getPageDetails (_page);
        								try{
        								   String ePage = "file:///android_asset/" +_pageDetail.get ("pageName")  + "." + _pageDetail.get ("extension");
        								   pageList.add (ePage);
        								}
        								catch (Exception e)
        								{
        									
        								}
        							}
        							// Only the first entry with a matching name is used.
        							break;
        						}
        						
        					}
        				
        				}
        				catch (Exception e)
        				{
        					 Log.d("ERROR", e.getMessage ());
        				}
        			    return pageList;
        			}
         		
         	
        			public String getEntryPage ()
        			{
        				Scanner s = null;
        				try
        				{
        					InputStream data = getAssets().open("AdlerGen/flowInfo.json");
        					s = new Scanner(data).useDelimiter("\\A");
            		        flowString = s.hasNext() ? s.next() : "";
            		        s.close();
            		        JSONObject flow = new JSONObject(flowString);
            				entryPage = flow.getString ("entryPage");
        	        	    pages = flow.getJSONArray("pages");
        				}
        				catch (Exception e)
        				{
        					Log.d("getEntry", e.getMessage ());
        				}
           		        
                        JSONObject page = getPageDetails (entryPage);
                        // Fallback used only if reading the details below throws.
                        String ePage = "file:///android_asset/index.html";
                        try{
                           ePage = "file:///android_asset/" +page.get ("pageName")  + "." + page.get ("extension");
                        }
                        catch (Exception e)
                        {
                        	
                        }
                        return ePage;
        			}
        			
        			/**
        			 * Returns {pageName, extension} for _page, with a non-empty path prefixed, so
        			 * path "shop" and name "productDetail" give "shop/productDetail". The result
        			 * stays index/html when the name is unknown, pages is null, or the matching
        			 * entry lacks extension or path.
        			 */
        			public JSONObject getPageDetails (String _page)
        			{
        				JSONObject page = new JSONObject ();
        				
        				try
        				{
        					page.put ("pageName", "index");
        	        	    page.put ("extension", "html");
        	        	    int pageLength = pages.length ();
        	        	    
        	                 for (int i = 0; i < pageLength; i++) {
        	                     JSONObject pg = pages.getJSONObject(i);
        	                     String pageName = pg.getString ("pageName");
        	                     if (pageName.equals (_page))
        	                     {
        	                    	 
        	                    	 String extension = pg.getString ("extension");
        	                    	 String path = pg.getString ("path");
        	                    	 if (path.length () > 0)
        	                    	 {
        	                    		 pageName = path + "/" + pageName;
        	                    	 }
        	                	     page.put ("pageName", pageName);
        	                	     page.put ("extension", extension); 
        	                	     break;
        	                     }
        	                 }
        				}
        				catch (Exception e)
        				{
        				    Log.d("ERROR", e.getMessage ());
        				}
        				return page;
        			}
        			
        			/**
        			 * Ignores _page and always reads js/home_action.js. For idObject,
        			 * assignObject, repeatObject, eventObject and formObject in turn, it takes the
        			 * text from the first "{" after the marker to the next ";" and parses it as
        			 * JSON into the AdlerDom. Each object must therefore be valid JSON with no ";"
        			 * inside. A failure stops at that object, and the objects already set are
        			 * kept.
        			 */
        			public void getPageActions (String _page, AdlerDom _adlerDomObject)
        			{
        				try
        				{
        					  String actionJs = "js/home_action.js";
        					  InputStream data = getAssets().open(actionJs);
        	 		           if (data != null)
        	 		            {
        	 		               Scanner s = new Scanner(data).useDelimiter("\\A");
        	 		               String script =  s.hasNext() ? s.next() : "";
        	 		               s.close();
        	 		              
        	 		               //get id object and assign to adlerDomObject
        	 		               int start = script.indexOf("idObject");
        	 		               start = script.indexOf("{", start);
        	 		               int end = script.indexOf(";", start);
        	 		               String idObj = script.substring(start, end);
        	 		               _adlerDomObject.idObject =  new JSONObject(idObj);
        	 		               //get assign object and assign to adlerDomObject
        	 		               start = script.indexOf("assignObject");
        	 		               start = script.indexOf("{", start);
        	 		               end = script.indexOf(";", start);
        	 		               String assignObj = script.substring(start, end);
        	 		               _adlerDomObject.assignObject = new JSONObject(assignObj);
        	 		              //get repeat object and assign to adlerDomObject
       	 		    		       start = script.indexOf("repeatObject");
        	 		    		   start = script.indexOf("{", start);
        	 		    		   end = script.indexOf(";", start);
        	 		    		   String repObj = script.substring(start, end);
        	 		    		   _adlerDomObject.repeatObject = new JSONObject(repObj);
       	 		    		      //get event object and assign to adlerDomObject
     	 		    		      start = script.indexOf("eventObject");
      	 		    		      start = script.indexOf("{", start);
       	 		    		      end = script.indexOf(";", start);
     	 		    		      String evntObj = script.substring(start, end);
     	 		    		      _adlerDomObject.eventObject = new JSONObject(evntObj);
     	 		    		      //get form object and assign to adlerDomObject
     	 		    		      start = script.indexOf("formObject");
      	 		    		      start = script.indexOf("{", start);
       	 		    		      end = script.indexOf(";", start);
     	 		    		      String formObj = script.substring(start, end);
     	 		    		      _adlerDomObject.formObject = new JSONObject(formObj);
        		               }
        				}
        				catch (Exception e)
        				{
        				    Log.d("getEntry", e.getMessage ());
        				}
        				
        			}
        			
        		    public void setLocation (String _longi, String _lati)
        		    {
        		    	longi = _longi;
        		    	lati = _lati;
        		    }

        			/**
        			 * type is ignored; value is stored as a string under name in ADLER.
        			 */
        			public void put (String name, String value, String type)
        			{
        				try {
        					ADLER.put(name, value);
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
        			}
        			
        			/**
        			 * Returns the whole ids object as JSON text.
        			 */
        			public String getId ()
        			{
        				return ids.toString ();
        			}
        			
        			/**
        			 * Maps storeName to id, so a repeated storeName overwrites the earlier id;
        			 * type is ignored.
        			 */
        			public void setId (String id, String storeName, String type)
        			{
        				try {
        					ids.put(storeName, id);
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
        			}
        			
        			/**
        			 * Held in memory only until saveLocalStorage writes the map.
        			 */
        			public void setItem (String name, String value)
        			{
        				try
        				{
        				    localStorage.put (name, value);
        				}
        				catch (Exception e)
        				{
        					
        				}
        			}
        			
        			/**
        			 * Returns null for an absent key, and "" when the stored value is not a
        			 * String, because the ClassCastException is caught.
        			 */
        			public String getItem (String key)
        			{
        				String s = "";

        				try
        				{
        				   s = (String)localStorage.get(key);
        				}
        				catch (Exception e)
        				{
        					
        				}
        			
        				return s;
        			}
                    
                    public void setCookie (String _cookie)
                    {
                        sharedCookie = _cookie;
                    }
                    
                    public String getCookie ()
                    {
                        return sharedCookie;
                    }
        			
        			/**
        			 * Overwrites the private file "localStorage" and drops any failure; every
        			 * value must be serializable, which holds for the Strings that setItem stores.
        			 */
        			public void saveLocalStorage ()
        			{
        				try
        				{
        					writeObject(getApplicationContext(), "localStorage", localStorage);
        				}
        				catch (Exception e)
        				{
        					
        				}
        			}

        			/**
        			 * MODE_PRIVATE replaces whatever the file held before.
        			 */
        			private void writeObject(Context context, String key, Object object) throws IOException {
        			    FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
        			    ObjectOutputStream oos = new ObjectOutputStream(fos);
        			    oos.writeObject(object);
        			    oos.close();
        			    fos.close();
        			}

        			/**
        			 * Throws FileNotFoundException when nothing has been saved under key; closing
        			 * ois also closes fis.
        			 */
        			public Object readObject(Context context, String key) throws IOException,
        			    ClassNotFoundException {
        			    FileInputStream fis = context.openFileInput(key);
        			    ObjectInputStream ois = new ObjectInputStream(fis);
        			    Object object = ois.readObject();
        			    ois.close();
        			    return object;
        			}
        			
        			
        			
        			
        		 
        			 /**
        			  * _webView is not used, since a fresh WebView is always created, and _context
        			  * must be an ActionBarActivity for the AdlerJS cast. The bridge is visible to
        			  * page scripts as window.Android.
        			  */
        			 @SuppressLint("SetJavaScriptEnabled")
        			public WebView loadWebView (Context _context, String pageName, WebView _webView, FrameLayout _frameLayout, boolean hidden) {
        				 
        				 
        			     WebView newWebView = new WebView(_context);
        			     
        			     AdlerJS adlerJs = new AdlerJS((ActionBarActivity)_context, this, newWebView, mainActivityClass, genericActivityClass);
        		             newWebView.addJavascriptInterface(adlerJs, "Android");
        		             newWebView.getSettings().setJavaScriptEnabled(true);
        				  
        			          //the app's own pages open within the same window; any other link goes to another app, away from the bridge
        			          newWebView.setWebViewClient(new GenericActivity_native.AssetLinkClient());
        	                  // enables alert popups 
        	                  newWebView.setWebChromeClient(new WebChromeClient());
        	                  // Turns on the cache and the web storage APIs for the page's own
        	                  // scripts.
        	                  newWebView.getSettings().setAppCacheEnabled(true);
        	                  newWebView.getSettings().setDatabaseEnabled(true);
        	                  newWebView.getSettings().setDomStorageEnabled(true);
        	                  //load the url
        				      newWebView.loadUrl (pageName);
        				      
        				      // Registered under pageName's base name, replacing any earlier
        				      // WebView kept for that name.
        				      addWebInfo (pageName, newWebView,adlerJs, _frameLayout, _context);
        				         
        					      if (hidden)
        					      {
        					         // INVISIBLE keeps the view in the layout and still loads its
        					         // page, but it is not drawn.
        					         newWebView.setVisibility(View.INVISIBLE);
        					      }
        					      else
        					      {
        					    	  newWebView.setVisibility(View.VISIBLE);
        					      }
        					      
        					      // _frameLayout must be non-null.
        					      _frameLayout.addView(newWebView);
        			              
        					      return newWebView;

        			 }
        	}
