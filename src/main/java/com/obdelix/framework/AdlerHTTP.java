/*
 * Carries one HTTP request from a WebView page: AdlerJS fills the request fields, Communicator
 * writes status and outputData, and done with this object's monitor lets a synchronous caller wait
 * for completion.
 */
package com.obdelix.framework;

import android.webkit.WebView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdlerHTTP {
	
	public long key = 0;
	
	public String id = "";
	
	public JSONArray requestHeaders = null;
	
	public JSONObject responseHeaders = new JSONObject();
			
	public String url = "http://service.example";
	
	public String method = "GET";
	
	public String inputData = "";
	
	public String outputData = ""; 
	
	public int status = 0;
	
	public boolean async = true;
	
	public boolean done = false;
	
	public AdlerHTTP(){
		// key is the creation time in epoch milliseconds.
		this.key = new  Date().getTime();
	}
	
	public AdlerData adlerData;  
	
	public WebView webView = null; 
	
	public void callback() {
		
	}
	
}
