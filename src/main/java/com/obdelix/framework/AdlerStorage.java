/*
 * Keeps named stores, each an in-memory JSONArray of records; findStorage returns the store for a
 * name, creating and caching an empty one on first use, so repeated names share one store.
 */
package com.obdelix.framework;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdlerStorage {

	public static void keepPingTimerAlive() {
		
	}
	
	HashMap<String, DBClass> stores = new HashMap<String, DBClass>();

	public DBClass findStorage(String storeName) {
		DBClass db = stores.get(storeName);
		if (db == null) {
			db = new DBClass(storeName);
			stores.put(storeName, db);
		}
		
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
