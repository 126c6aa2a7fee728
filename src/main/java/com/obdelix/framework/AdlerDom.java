/*
 * Wires native views to JSON descriptions of a screen. idObject() attaches each named View to its
 * idObject entry as "obj". dataBinder then walks eventObject, gives buttons one shared click
 * listener and appends an action descriptor to each entry's functionArray. On click, that listener
 * finds the entry owning the view and runs its descriptors in order. Submit gathers EditText
 * values listed in formObject into a record pushed to the named store, and PageNavigate starts
 * GenericActivity with the page name. The public JSON objects must be filled, for example by
 * AdlerData.getPageActions, before dataBinder runs.
 */
package com.obdelix.framework;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obdelix.SAT.GenericActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdlerDom {
	
	          //Initialize
	          ActionBarActivity activity = null; 
	          AdlerStorage adlerStorage = null;
	          public JSONObject assignObject =  new JSONObject ();
	          public JSONObject idObject =  new JSONObject ();
	          public JSONObject eventObject = new JSONObject ();
	          public JSONObject dataStores = new JSONObject ();
	          public JSONObject repeatObject =  new JSONObject ();
	          public JSONObject formObject = new JSONObject ();

              /**
               * Reuses the extra key that AdlerJS uses for the next page.
               */
              protected static final String NEXT_PAGE = AdlerJS.NEXT_PAGE;

	          
	          public AdlerDom (ActionBarActivity _activity)
	          {
	        	 activity = _activity;
	        	 adlerStorage = new AdlerStorage ();  
	          }
	          
	          public static void dataBinder(String st)
	          {
	        	  assign(st);  
	        	  repeat(st, true);
	          }
	          
	          public static void assign(String st)
	          {
	        	  
	          }
	          public static void repeat(String st, boolean bubble)
	          {
	        	  
	          }
	          public static void  repeat(String st)
	          {
	        	  
	          }
	          
	           public static void addFunction (String oId, String name, Object func, JSONObject act, Object evnt)
	           {
	        	   
	           }
	          
	          /**
	           * One instance serves every bound button, so it tells them apart by comparing the
	           * clicked View with each entry's obj by reference.
	           */
	          public class clickFunction extends Activity  implements View.OnClickListener 
	          {

				@Override
				public void onClick(View v) {
					JSONArray functionArray = null;
				    Iterator<?> idList = idObject.keys();
					
					  while( idList.hasNext() ){
				            String id = (String)idList.next();
				            Object obj = null;
				            try 
				            {
				            	JSONObject idO = (JSONObject)idObject.get(id);
				            	obj =  idO.get("obj");
				                if (v == obj)
				                {
				                    functionArray = (JSONArray)idO.get("functionArray");
					                break;
				                }
				            } catch (JSONException e) {
				                System.out.println (e.getMessage ());
				            }
				        }
					  
					  for (int i = 0; i < functionArray.length (); i++)
					  {
						   JSONObject fDetail = new JSONObject ();
						   try {
							    fDetail  =  (JSONObject)functionArray.get(i);
								String clickAction = fDetail.getString ("clickAction");
								   
								JSONObject act = (JSONObject)fDetail.get("action");
							      
								// Only Submit and PageNavigate run here; other recorded actions,
								// such as Update and Retrieve, do nothing on click.
								if (clickAction.equals("Submit"))
							      {
							    	   submitFunction (act);
							      }
							      else if (clickAction.equals("PageNavigate"))
							      {
							    	  pageNavigate (act);
							      }
							
						   } catch (JSONException e) {
								e.printStackTrace();
						   }
						   
					  }
					
				}
				
				/**
				 * act.storeName names both the storage and the formObject key whose array lists
				 * the field ids. For example, formObject {"contact":[{"id":"email"}]} with " a@b "
				 * typed yields the record {"email":"a@b"}. Only EditText views with non-blank
				 * trimmed text contribute, and blank fields are left out of the record.
				 */
				public void submitFunction (JSONObject act)
				{
					try {
						String storeName = act.getString ("storeName");
						AdlerStorage.DBClass db = adlerStorage.findStorage (storeName);
						JSONObject record = new JSONObject ();
						JSONArray dObjs = (JSONArray)formObject.get(storeName);
						for (int i =0; i < dObjs.length (); i++)
						{
							String id = (String)dObjs.getJSONObject (i).get("id");
							JSONObject idO = (JSONObject)idObject.get(id);
							Object obj = idO.get("obj");
							if (obj instanceof EditText)
							{
							   EditText mEdit   = (EditText)obj;
							   String value = mEdit.getText().toString().trim();
							   if (value.length () > 0)
							   {
							      record.put (id, value);
							   }
							   
							}
						}
						db.push (record);
						

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				public void pageNavigate (JSONObject act)
				{
					try {
                        Intent genericIntent = null;
						String page = act.getString ("page");
						// Each navigation starts a new GenericActivity, carrying the page name in
						// the NEXT_PAGE extra.
						genericIntent = new Intent(activity, GenericActivity.class);
						genericIntent.putExtra(NEXT_PAGE, page );
						activity.startActivity(genericIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	          }
	          
	          /**
	           * idObject() must run first, so that entries carry their "obj" view before
	           * assignments, listeners and repeats use them.
	           */
	          public void dataBinder () throws JSONException
	          {
	        	  //Keep ping timer alive
	        	  AdlerStorage.keepPingTimerAlive ();
	    		    	
	        	//parse HTML Elements
	        	 idObject ();
	        		
	    		    // Only stores whose assignObject value is a JSON object are assigned; other
	    		    // values are skipped.
	    		    Iterator< ?> storeList = assignObject.keys();
	    		    while( storeList.hasNext() ){
	    		            String store = (String)storeList.next();
	    		            if (assignObject.get(store) instanceof JSONObject)
	    		            {
	    		               assign (store);
	    		            }
	    		    }
	    		    
	    		    View.OnClickListener  ocl =  new clickFunction ();
	    		    
	    		    Iterator< ?> eventList = eventObject.keys();
	    		    while( eventList.hasNext() ){
	    		    	  String evnt = (String)eventList.next();
	    		    	  // Each event maps to an array of {id, seq}, and seq indexes that id's
	    		    	  // "actions" array, so {"id":"saveBtn","seq":1} uses
	    		    	  // idObject.saveBtn.actions[1].
	    		    	  JSONArray objArray = (JSONArray)eventObject.get(evnt);
	    		    	  int oLen = objArray.length ();
	    		    	  for (int i = 0; i < oLen; i++)
	    		    	  {
	    		    		  String oId = objArray.getJSONObject(i).getString("id");
	    		    		  int aSeq	= objArray.getJSONObject(i).getInt("seq");
	    		    		  JSONObject id =  (JSONObject)idObject.get(oId);
	    		    		  if (id == null)
	    		    		  {
	    		    			  throw new Error ("HTML Element - " + oId + " Not Defined But widget is defined ");
	    		    		  }
	    		    		  Object obj = id.get("obj");
	    		    		  JSONObject act = (JSONObject)(id.getJSONArray("actions")).get(aSeq);
	    		    		  
	    		    		  JSONArray functionArray = null;
	    		    		  try 
	  				          {
	    		    			  // Reuses the array built for an earlier event on the same view,
	    		    			  // so several actions on one button pile up and run in the order
	    		    			  // added.
	    		    			  functionArray = (JSONArray) id.get("functionArray");
	  				          } catch (JSONException e) {
	  				          }
	    		    		  if (functionArray == null)
	  				          {
	    		    			  functionArray = new JSONArray ();
	    		    		      id.put ("functionArray", functionArray);
	  				          }
	    		    		  //get action
	    		    		  String clickAction = null;
	    		    		  try {
    						      clickAction = act.getString ("clickAction");
	    		    		  } catch (Exception e) {
    						      // Actions without a clickAction are skipped.
    						      continue;
	    		    		  }
	    		    		  
	    		    		  //Button click assignment
	    		    		  if (clickAction.equals("Reset"))
					          {
					          }
					          else if (clickAction.equals("Submit") || clickAction.equals("Update") || clickAction.equals("Retrieve"))
					          {
				 		    		  // The bound view must be a Button or a subclass of it, or
				 		    		  // the cast throws ClassCastException.
				 		    		  Button button = (Button)obj;
					 		          button.setOnClickListener (ocl);
				 		    		  JSONObject fDetail = new JSONObject ();
								      fDetail.put ("obj", obj);
								      fDetail.put ("action", act);
								      fDetail.put ("clickAction", clickAction);
								      functionArray.put(fDetail);
					          }
					          else if (clickAction.equals("Delete"))
					          {
					          }
					          else if (clickAction.equals("PageNavigate"))
					          {
				 		    		Button button = (Button)obj;
				 		    		button.setOnClickListener (ocl);
				 		    		JSONObject fDetail = new JSONObject ();
							        fDetail.put ("obj", obj);
							        fDetail.put ("action", act);
							        fDetail.put ("clickAction", clickAction);
							        functionArray.put(fDetail);
					          }
					          else if (clickAction.equals("Take Picture"))
					          {
					          }
					          else if (clickAction.equals("Open Address Book"))
					          {
					          }
					          else if (clickAction.equals("Custom"))
					          {
	 		    		          Button button = (Button)obj;
	 		                      button.setOnClickListener (ocl);
					        	  View.OnClickListener triggerEvent = new View.OnClickListener () {

									@Override
									public void onClick(View v) {
									}
							         };

			    		    		  addFunction (oId, "triggerEvent", triggerEvent , act, evnt);	
					          }
					          else if (clickAction.equals("valid"))
					          {
					          }
	    		    	  }
	    		    }
	    		    
	    		    //get default assignments
	    			    	   storeList = repeatObject.keys();
	    		    // Each store in repeatObject is then rendered once with bubble set to false.
	    		    while( storeList.hasNext() ){
	    		            String store = (String)storeList.next();
	    		            repeat (store, false);
	    		    }
	          }

	          /**
	           * getIdentifier returns 0 for a name with no id resource, and findViewById then
	           * finds no view. Views are searched in the activity's current content, so this must
	           * follow setContentView.
	           */
	          public void idObject () throws JSONException
	          {
	                //bind each id to its view
	    		    Iterator<?> idList = idObject.keys();
	    		    while( idList.hasNext() ){
	    		            String id = (String)idList.next();
	    		            int viewId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
	    		            View obj = activity.findViewById(viewId);
	    		            try {
							((JSONObject)idObject.get(id)).put ("obj", obj);
	    		            } catch (JSONException e) {
	    		                System.out.println (e.getMessage ());
	                        }
	    		    }
	          }
	}
