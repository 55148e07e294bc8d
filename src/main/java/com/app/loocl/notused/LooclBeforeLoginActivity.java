/*
 * Serves as the entry screen before login: it registers the device for GCM push messages, lets the
 * user pick the buyer or seller side, and, when saved credentials or a Facebook id exist, logs in
 * on its own in the background. The chosen side and the login data live in the default
 * SharedPreferences, reached through the static preferences and editor fields, which onCreate must
 * set before any click handler or LoginAsyncTask uses them. LoginAsyncTask calls
 * LooclApiConnection.Login off the UI thread. Its onPostExecute then copies the stored JSON
 * response into preferences and restarts the task stack on the buyer or seller main screen, chosen
 * by the LoginPage value.
 */
package com.app.loocl.notused;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.loocl.GPSTracker;
import com.app.loocl.LooclApiConnection;
import com.app.loocl.LooclApplication;
import com.app.loocl.LooclBuyerDealMainActivity;
import com.app.loocl.LooclSellerDealMainActivity;
import com.app.loocl.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclBeforeLoginActivity extends Activity{
	
	/**
	 * Static, so every instance of this activity shares it; each onCreate reassigns it and editor
	 * from the application context.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;	
	/**
	 * Credentials for the automatic login, filled from preferences in onCreate and read by
	 * LoginAsyncTask; an empty string means nothing is saved.
	 */
	String finalEmail = "";
    String finalPsd = "";
    String fbId = "";
    /**
     * Created only when an automatic login starts, and dismissed in onPostExecute.
     */
    ProgressDialog psDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		
        setContentView(R.layout.activity_loocl_before_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        editor = preferences.edit();

        looclApiConnection = new LooclApiConnection(getApplication());
        
        TextView buyer_text = (TextView)findViewById(R.id.buyer_text);
        TextView seller_text = (TextView)findViewById(R.id.seller_text);
		
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// An empty id means the device is not yet registered, so registration is requested and no
		// device_token is written here; otherwise the known id is saved as device_token.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			editor.putString("device_token", regId);
			editor.commit();
		}
        
        // The buyer and seller handlers differ only in the LoginPage value they save, "0" for
        // buyer and "1" for seller. onPostExecute reads it later to pick the main screen, and
        // neither side opens the login screen without location access.
        buyer_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GPSTracker gpsTracker = new GPSTracker(getApplication());		
				if(!gpsTracker.canGetLocation)
				{
					Toast.makeText(LooclBeforeLoginActivity.this, "Please turn on your gps location services to use this feature.", Toast.LENGTH_SHORT).show();		
				}
				else
				{
					editor.putString("LoginPage", "0");
					editor.commit();
					Intent i = new Intent(LooclBeforeLoginActivity.this, LooclLoginActivity.class);
					startActivity(i);
				}
			}
		});
        
        seller_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GPSTracker gpsTracker = new GPSTracker(getApplication());		
				if(!gpsTracker.canGetLocation)
				{
					Toast.makeText(LooclBeforeLoginActivity.this, "Please turn on your gps location services to use this feature.", Toast.LENGTH_SHORT).show();		
				}
				else
				{
					editor.putString("LoginPage", "1");
					editor.commit();
					Intent i = new Intent(LooclBeforeLoginActivity.this, LooclLoginActivity.class);
					startActivity(i);
				}
			}
		});
        
        // Automatic login is tried only when location is available, so with GPS off the user just
        // sees the toast and stays here.
        GPSTracker gpsTracker = new GPSTracker(getApplication());		
		if(!gpsTracker.canGetLocation)
		{
			Toast.makeText(this, "Please turn on your gps location services to use this feature.", Toast.LENGTH_SHORT).show();		
		}
		else
		{
			finalEmail = preferences.getString("username", "");
	        finalPsd = preferences.getString("psd", "");
	        fbId = preferences.getString("facebook_id", "");
	        // Logs in when both email and password are saved, or when a Facebook id alone is
	        // saved; for example, a saved email with an empty password and no Facebook id starts
	        // no login.
	        if((!finalEmail.equals("") && !finalPsd.equals("")) || !fbId.equals(""))
	        {        	
	        	psDialog = ProgressDialog.show(this,null, "Logging in, please wait...");
	        	new LoginAsyncTask().execute();
	        }
		}
        
        System.gc();
    }
	
	@Override
    protected void onResume() 
    {
        super.onResume();
        // Reports the foreground state to LooclApplication; onPause makes the matching
        // activityPaused call.
        LooclApplication.activityResumed();
        
        System.gc();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        LooclApplication.activityPaused();
    }
    
	/**
	 * The outcome travels through the loginResult field rather than the AsyncTask result, which is
	 * always null.
	 */
	class LoginAsyncTask extends AsyncTask<String, Integer, Integer> 
	{
		int loginResult = 0;
		@Override
		protected Integer doInBackground(String... arg0) {
			// Runs on the background thread. The code then drives onPostExecute: 0 is a connection
			// error, 1 or 3 take the success path, 2 shows a server message, and any other value
			// only dismisses the dialog.
			loginResult = looclApiConnection.Login(finalEmail, finalPsd, fbId);
			return null;
		}		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			psDialog.dismiss();
			
			Boolean error = false;
			if(loginResult == 0)
			{
				// Only the field is cleared; the saved facebook_id preference stays, so the next
				// launch tries the Facebook login again.
				fbId = ""; // reset the fbId in case it is set
				Toast.makeText(LooclBeforeLoginActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}
			else if(loginResult == 1 || loginResult == 3)
			{
				editor.putString("username", finalEmail);
				editor.putString("psd", finalPsd);
				editor.commit();
				
				String strResult = preferences.getString("Login_" + finalEmail + "_" + finalPsd + "_" + fbId, "");
				try
				{
					JSONObject resultJSONObject =  new JSONObject(strResult);
					// getString throws when a key is absent, so access_token, favorites,
					// first_name, last_name, notification_range, max_notifications and email are
					// required; the server's "favorites" is stored under "favourites".
					editor.putString("access_token", resultJSONObject.getString("access_token"));
					editor.putString("favourites", resultJSONObject.getString("favorites"));
					editor.putString("first_name", resultJSONObject.getString("first_name"));
					editor.putString("last_name", resultJSONObject.getString("last_name"));
					if(resultJSONObject.has("session_id"))
					{
						editor.putString("session_id", resultJSONObject.getString("session_id"));
					}
					if(resultJSONObject.has("postcode"))
					{
						editor.putString("postcode", resultJSONObject.getString("postcode"));
						editor.putString("postcode_name", resultJSONObject.getString("postcode"));
						
						// The server sends the literal text "null" for an empty postcode, which is
						// stored as an empty string.
						if(resultJSONObject.getString("postcode").equals("null"))
						{
							editor.putString("postcode", "");
							editor.putString("postcode_name", "");
						}
						
						// postcode_id is written only inside the postcode branch, so a response
						// without postcode leaves any earlier postcode_id untouched.
						if(resultJSONObject.has("location_id"))
						{
							if(resultJSONObject.getString("location_id").equals("null"))
							{
								editor.putString("postcode_id", "");
							}
							else
							{
								editor.putString("postcode_id", resultJSONObject.getString("location_id"));
								// For example, location_name "Richmond" with postcode "3121" gives
								// the display name "Richmond, 3121".
								editor.putString("postcode_name", resultJSONObject.getString("location_name") + ", " + resultJSONObject.getString("postcode"));
							}
						}
						else
						{
							editor.putString("postcode_id", "");
						}
					}
					else
					{
						editor.putString("postcode", "");
						editor.putString("postcode_name", "");
					}
					editor.putString("notification_range", resultJSONObject.getString("notification_range"));
					editor.putString("max_notifications", resultJSONObject.getString("max_notifications"));
					editor.putString("username", resultJSONObject.getString("email"));
					// Clears the seller id and the store image and logo so a buyer login does not
					// keep them from an earlier seller; the other seller_ keys are not cleared.
					editor.putString("seller_id", "");
					editor.putString("seller_store_img", "");
					editor.putString("seller_store_logo", "");
					
					if(resultJSONObject.has("seller")) // seller account
					{
						// The seller object, and its location inside it, are read as strings and
						// parsed again as separate JSON objects.
						JSONObject strResult2 = new JSONObject(resultJSONObject.getString("seller"));
						editor.putString("seller_id", strResult2.getString("id"));
						editor.putString("seller_store_name", strResult2.getString("store_name"));
						editor.putString("seller_store_number", strResult2.getString("phone_number"));
						editor.putString("seller_store_address", strResult2.getString("address"));
						
						JSONObject strResult3 = new JSONObject(strResult2.getString("location"));
						editor.putString("seller_store_lat", strResult3.getString("latitude"));
						editor.putString("seller_store_lon", strResult3.getString("longitude"));
						
						/*
						 * <item>Food &amp; Beverage</item>
						 * <item>Health &amp; Beauty</item>
						 * <item>Entertainment</item>
						 * <item>Automotive</item>
						 * <item>Electronics</item>
						 * <item>Fashion</item>
						 * <item>Home &amp; Garden</item>
						 * <item>Sports</item>
						 * <item>Toys &amp; Children</item>
						 * <item>General Department</item>
						 */
						String category = strResult2.getString("products_category");
						// Each index is the category's position in the list above; an unmatched
						// category leaves the previous seller_store_category in place.
						if(category.equals("food_and_beverage"))
						{
							editor.putString("seller_store_category", "0");
						}
						else if(category.equals("health_and_beauty"))
						{
							editor.putString("seller_store_category", "1");
						}
						else if(category.equals("entertainment"))
						{
							editor.putString("seller_store_category", "2");
						}
						else if(category.equals("automotive"))
						{
							editor.putString("seller_store_category", "3");
						}
						else if(category.equals("electronics"))
						{
							editor.putString("seller_store_category", "4");
						}
						else if(category.equals("fashion"))
						{
							editor.putString("seller_store_category", "5");
						}
						else if(category.equals("home_and_garden"))
						{
							editor.putString("seller_store_category", "6");
						}
						else if(category.equals("sports"))
						{
							editor.putString("seller_store_category", "7");
						}
						else if(category.equals("toys_and_children"))
						{
							editor.putString("seller_store_category", "8");
						}
						else if(category.equals("general_department"))
						{
							editor.putString("seller_store_category", "9");
						}
						editor.putString("seller_storefront_img_name", strResult2.getString("image_storefront"));
						editor.putString("seller_img_logo", strResult2.getString("image_logo"));
						editor.putString("seller_all_deals", strResult2.getString("all_deals"));
						editor.commit();
					}
					else // buyer account
					{
						// A buyer account that chose the seller side is switched to the buyer
						// side, so the navigation below opens the buyer screen.
						if(preferences.getString("LoginPage", "0").equals("1")) // if seller page logging in as a buyer - set to buyer
						{
							editor.putString("LoginPage", "0");
							editor.commit();
						}	
					}
					if(resultJSONObject.has("facebook_id"))
					{
						editor.putString("facebook_id", resultJSONObject.getString("facebook_id"));
					}
					editor.commit();
				}
				catch (JSONException e) 
				{
					// Edits put before the failing getString are still committed, so partial data
					// is saved, while navigation is skipped.
					e.printStackTrace();
					error = true;
					Toast.makeText(LooclBeforeLoginActivity.this, "There's an error communicating with the server.", Toast.LENGTH_SHORT).show();
					editor.commit();
				}
				
				if(!error)
				{
					// A missing LoginPage defaults to "0", the buyer screen.
					if(preferences.getString("LoginPage", "0").equals("0"))
					{
						// go to buyer page - start this activity in a new task stack
						Intent i = new Intent(LooclBeforeLoginActivity.this, LooclBuyerDealMainActivity.class);
						ComponentName cn = i.getComponent();
						// makeRestartActivityTask clears the current task, and finish closes this
						// screen, so Back cannot return here after login.
						Intent i2 = IntentCompat.makeRestartActivityTask(cn);
						startActivity(i2);
						finish();
					}
					else // seller
					{
						// launch seller page
						Intent i = new Intent(LooclBeforeLoginActivity.this, LooclSellerDealMainActivity.class);
						ComponentName cn = i.getComponent();
						Intent i2 = IntentCompat.makeRestartActivityTask(cn);
						startActivity(i2);
						finish();
					}
				}
			}
			else if(loginResult == 2)
			{
				String msg = "An error occurred during logging in. Please try again later.";
				// Same key as the success branch; the generic message stays when the JSON is
				// missing or has no message field.
				String strResult = preferences.getString("Login_" + finalEmail + "_" + finalPsd + "_" + fbId, "");
				try
				{
					JSONObject resultJSONObject =  new JSONObject(strResult);
					msg = resultJSONObject.getString("message");
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				Toast.makeText(LooclBeforeLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
				fbId = ""; // reset the fbId in case it is set
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
