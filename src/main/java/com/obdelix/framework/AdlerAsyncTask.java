/*
 * Runs one job that a page asks for, named by the second argument, with the first argument as the
 * DOM id that the result belongs to. Only image reading runs in doInBackground. The camera,
 * address-book and page-preloading jobs run in onPostExecute on the main thread, where views and
 * dialogs may be touched. The fields domId, task, passedData and json carry state from the
 * background step to onPostExecute and to the contact callback. Results return to the page through
 * javascript: URLs loaded into webView, or through adlerData.returnJSON.
 */
package com.obdelix.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdelix.framework.addressBook.AddressBookDialog;
import com.obdelix.framework.addressBook.Contact;
import com.obdelix.framework.addressBook.JSONFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdlerAsyncTask extends AsyncTask <String, Void, Void> {
	
	 /**
	  * Request code given to startActivityForResult, so the camera result reaches mContext tagged
	  * with 0.
	  */
	 private static final int REQUEST_TAKE_PHOTO = 0;
	 String mCurrentPhotoPath;
	 String domId = null;
	 String task = null;
	 /**
	  * Holds the javascript: URL built by readImage, or the Base64 contact JSON once a contact is
	  * picked; null means there is nothing to send.
	  */
	 String json = null;			
	
	 public ActionBarActivity mContext = null;
     public WebView webView = null;
     public FrameLayout frameLayout = null;
     public AdlerData adlerData = null;
	
	 public AdlerAsyncTask (ActionBarActivity _mContext, WebView _webView, AdlerData _adlerData)
	 {
	    mContext = _mContext;
	    webView = _webView;
		adlerData = _adlerData;
	 }
	 
	 public AdlerAsyncTask (ActionBarActivity _mContext, FrameLayout _frameLayout, AdlerData _adlerData)
	 {
	    mContext = _mContext;
	    frameLayout = _frameLayout;
		adlerData = _adlerData;
	 }
	 
	 /**
	  * Leaves every field null; doInBackground dereferences adlerData, so it must be assigned
	  * before execute.
	  */
	 public AdlerAsyncTask ()
	 {
		
	 }
	 
     String [] passedData = null;
	 /**
	  * params[0] is the DOM id and params[1] the task name; readImage also needs params[2] (image
	  * path) and params[3] (JPEG quality), and fewer than two params throws here.
	  */
	 protected Void doInBackground(String... params) {
		 domId = params[0];
		 // Copied onto the shared AdlerData, where it stays after this task ends.
		 adlerData.domId = domId;
		 task  = params[1];
		 passedData = params;
		 // the image is decoded and encoded here, off the main thread; onPostExecute hands it on
		 if (task.equals("readImage"))
		 {
			 readImage ();
		 }
         return null;
     }

     /**
      * Runs on the main thread; an unknown task name does nothing, and a failed image read leaves
      * json null so nothing is loaded.
      */
     protected void onPostExecute(Void result) {
    	 
    	 if (task.equals("readImage"))
    	 {
    		 if (json != null) webView.loadUrl(json);
    	 }
    	 else if (task.equals("takeNSavePicture"))
    	 {
    		 takeNSavePicture ();
    	 }
    	 else if (task.equals("showAddressList"))
    	 {
    		 showAddressList ();
    	 }
    	 else if (task.equals("preLoadPages"))
    	 {
    		 preLoadPages ();
    	 }
    	 
     }
     
     public void preLoadPages ()
     {
    	 String [] tokens = passedData [0].split("/");
    	 int tokenLen = tokens.length;
    	 tokens = tokens[tokenLen - 1].split("\\.");
    	 ArrayList pageList = adlerData.loadNextPage (tokens[0]);
		 //preload all pages
		 for (int i = 0; i < pageList.size (); i++)
		 {
			 String _page = (String)pageList.get (i);
			 Object webInfo =  adlerData.getWebInfo (_page);
			 // Pages already registered under their base name are skipped, so repeated calls do
			 // not stack duplicate WebViews.
			 if (webInfo == null)
			 {
			    // Adds a hidden WebView to frameLayout, so this task must have been built with the
			    // FrameLayout constructor.
			    adlerData.loadWebView (mContext, _page, null, frameLayout, true);
			 }
		 }
     }
     
   
     /**
      * Always returns an empty string; the chosen contact reaches the page later, from the
      * callback.
      */
     public String showAddressList ()
     {
     try
         {
             AddressBookDialog.getContact(mContext, new AddressBookDialog.Callback() {
                 @Override
                 public void onContactSelected(Contact contact) {
                     json = "{\"contact\":"+ new JSONFormatter().format(contact, false, true) +"}";
                     // Base64 with NO_WRAP gives one line with no quote characters, so the payload
                     // fits inside the single-quoted JS argument below.
                     json = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
                     String jsFunction = "javascript:AdlerCallback.AssignAddressBook" + "('" + domId + "','" + json + "')";
                     webView.loadUrl(jsFunction);
                 }
             });
         }
         catch (Exception e)
         {
             System.out.println (" exception during addressbook call " + e.getMessage());
         }
         return "";
     }
   
	/**
	 * Returns the target file path, or an empty string when no camera app resolves the intent or
	 * the file cannot be created.
	 */
	public String takeNSavePicture()
	{
		String photoUrl = "";
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	            //put the file information in the memory
                String json = "{\"file\":" + "\"" + photoFile + "\"" + "}";
                json = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
	            // The Base64 form of {"file":"<path>"} is left on AdlerData rather than sent to
	            // the page; this local json shadows the field, so onPostExecute is not affected.
	            adlerData.returnJSON = json;
	        } catch (IOException ex) {
	            Log.d("PHOTO", ex.getMessage());
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	            photoUrl = photoFile.getAbsolutePath ();
                try
                {
                    String jsFunction = "javascript:AdlerMemory.saveForm2Memory()";
                    // Asks the page to save its form state before the camera activity starts.
                    webView.loadUrl(jsFunction);
                }
                catch (Exception e)
                {
                    try {
                        Log.d("ERROR", e.getMessage());
                    } catch (Exception e1) {
                        System.out.println ("error during photo " + e1.getMessage());
                        return photoUrl;
                    }
                }
                try {
                    // With EXTRA_OUTPUT set, the camera app writes the photo into photoFile.
                    mContext.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } catch (Exception e)
                {
                    System.out.println ("error during photo " + e.getMessage());
                }
	        }
	    }
		return photoUrl;
	}
	
	/**
	 * Creates an empty, uniquely named file in the public Pictures folder. createTempFile adds
	 * random characters between the prefix "JPEG_<yyyyMMdd_HHmmss>_" and ".jpg". A folder that
	 * cannot be made is only reported, and createTempFile then throws IOException.
	 */
	private  File createImageFile() throws IOException {
	     // Create an image file name
	     String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	     String imageFileName = "JPEG_" + timeStamp + "_";
	     File storageDir = Environment.getExternalStoragePublicDirectory(
	             Environment.DIRECTORY_PICTURES);
	     if (!storageDir.exists()){
	    	System.out.println ("dir not exists. attempting to create...");
	         
	    	 if(storageDir.mkdirs()){
	    		 System.out.println ("dir created...");
	         }
	    	 else
	    	 {
	    		 System.out.println ("dir creation failed...");
	    	 }
	     }
	     File image = File.createTempFile(
	         imageFileName,  /* prefix */
	         ".jpg",         /* suffix */
	         storageDir      /* directory */
	     );
	     // Stored with a "file:" prefix; takeNSavePicture itself uses the bare absolute path.
	     mCurrentPhotoPath =  "file:" + image.getAbsolutePath();
	     return image;
	}
	
	/**
	 * Runs in the background. A missing param, a non-numeric quality, or a file BitmapFactory
	 * cannot decode (decodeFile then returns null) is logged and leaves json null.
	 */
	public void readImage ()
	{
		try
		{
			String imagePath = passedData[2];
			String quality = passedData[3];
            int compressQuality = Integer.parseInt(quality);
			Bitmap image = BitmapFactory.decodeFile(imagePath);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    // compress expects quality in the range 0 to 100.
		    image.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
		    String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
		    String jsFunction = "javascript:AdlerCallback.AssignImageSrc" + "('" + domId + "','" + imageEncoded + "')";
            json = jsFunction;
		}
		catch (Exception e)
		{
			Log.e("Image read", "error reading the image" + e.getMessage());
		}

	}
	

	
}
