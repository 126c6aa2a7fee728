package com.obdelix.framework;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdlerStorage {

	public static void keepPingTimerAlive() {
		
	}
	
	public DBClass findStorage(String storeName) {
		DBClass db = new DBClass(storeName);
		
		return db;
	}
	
	public class DBClass {
		
		String storeName = "";
		
		JSONArray dataArray = new JSONArray();
		
		public DBClass(String _storeName) {
			storeName = _storeName;
		}		

		public void push(JSONObject record) {
			dataArray.put(record);
		}
		
		
	}
}
