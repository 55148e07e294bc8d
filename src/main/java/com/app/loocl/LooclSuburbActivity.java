/*
 * Takes a suburb typed by the user and saves it either as the settings location or as the sign-up
 * postcode, depending on preference flags. On the sign-up path it does one of three things: it
 * opens a Facebook session and runs LoginAsyncTask, it runs RegisterAsyncTask, or it jumps to the
 * seller page. The background tasks chain together: a login result of 2 starts a Facebook or email
 * verification task, and that task's success starts registration. Every step shares the default
 * SharedPreferences and a single editor held in static fields, and the tasks read server JSON back
 * from preference keys such as "Login_..." and "Register".
 */
package com.app.loocl;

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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclSuburbActivity extends Activity{
	/**
	 * Holds this instance so the anonymous listeners and inner task classes can use it as the
	 * Context.
	 */
	Activity activity;
	
	/**
	 * Static and reassigned on every onCreate, so all branches below write through one editor and
	 * each branch commits before it navigates or finishes.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	
	/**
	 * Shared by all tasks: LoginAsyncTask leaves it open on result 2 so the verification task can
	 * dismiss it, and later steps then show a new one.
	 */
	ProgressDialog psDialog = null;
	LooclApiConnection looclApiConnection;
	
	/**
	 * Login reads these; in this class only fbId is filled, from the Graph response.
	 */
	String finalEmail = "";
	String finalPsd = "";
	/**
	 * Set from the Graph response and used both in the Login call and in the preference key the
	 * login result is read from.
	 */
	String fbId = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_suburb);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity = this;
		
		// Uses the application context so every activity reads and writes the same default
		// preference file.
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
		editor = preferences.edit();
		
		looclApiConnection = new LooclApiConnection(getApplication());
		
		final EditText suburb = (EditText) findViewById(R.id.suburb);
		
		RelativeLayout next_layout = (RelativeLayout) findViewById(R.id.next_layout);
		next_layout.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Only an exactly empty field is rejected, so a field holding only spaces passes.
	        	if(suburb.getText().toString().equals("")){
	    			Toast.makeText(activity, "Please fill in the suburb field.", Toast.LENGTH_SHORT).show();
	    		}
	    		else{
	    			// Coming from settings: the typed text fills both the name and the postcode,
	    			// and the id is blank because free text has no location id; finish then
	    			// returns to the caller without any sign-up step.
	    			if(preferences.getBoolean("selectPostcodeComeFromSetting", false) == true){
	    				editor.putBoolean("selected_postcode", true);
	    				editor.putString("setting_postcode_name", suburb.getText().toString());
	    				editor.putString("setting_postcode", suburb.getText().toString());
		    			editor.putString("setting_postcode_id", "");
		    			editor.commit();
		    			finish();
	    			}
	    			else{
	    				// Sign-up path: the same text goes into the buyer postcode keys, with an
	    				// empty id, before the account steps below run.
	    				editor.putString("postcode", suburb.getText().toString());
	    				editor.putString("postcode_name", suburb.getText().toString());
		    			editor.putString("postcode_id", "");
		    			editor.commit();
		    			
		    			if(preferences.getBoolean("sign_up_fb", false) == true){
		    				// allowLoginUI is true, so the Facebook login screen may appear; its
		    				// outcome comes back through onActivityResult, and this callback runs
		    				// on each session state change.
		    				Session.openActiveSession(activity, true, new Session.StatusCallback() {
		                	      // callback when session changes state  
		                	      @SuppressWarnings("deprecation")
								@Override
		                	      public void call(Session session, SessionState state, Exception exception) {
		                	         if (session.isOpened()) {
		                	        	 List<String> PERMISSIONS = Arrays.asList("email", "public_profile");
		                	        	 List<String> permissions = session.getPermissions();
		                	        	 // If email or public_profile is missing, only a
		                	        	 // permission request is made here, and no profile request
		                	        	 // is sent during this call.
		                	        	 if (!looclApiConnection.isSubsetOf(PERMISSIONS, permissions)) {
		                	        		 Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, PERMISSIONS);
			                	        	 session.requestNewReadPermissions(newPermissionsRequest);
		                	        	 }
		                	        	 else{
		                	        		 Request re = new Request();
			                	        	 Bundle bundle = new Bundle();
			                	        	 // Limits the "me" Graph request to these profile
			                	        	 // fields.
			                	        	 bundle.putString("fields", "name, age_range, id, first_name, timezone, email, locale, last_name, gender"); 
			                	        	 re.setParameters(bundle);
			                	        	 re.setSession(session);
			                	        	 re.setGraphPath("me");
			                	        	 
			                	        	 re.setCallback(new Request.Callback() {
			                	 				
			                	 				@Override
			                	 				public void onCompleted(Response response) {
			                	 					System.out.println("response:"+response);
			                	 					
			                	 					// A null graph object is treated as a connectivity
			                	 					// failure, and no login is attempted.
			                	 					if(response.getGraphObject() != null){
			                	 						editor.putString("first_name", response.getGraphObject().getProperty("first_name").toString());
			                	 						editor.putString("last_name", response.getGraphObject().getProperty("last_name").toString());
			                	 						editor.putString("facebook_id", response.getGraphObject().getProperty("id").toString());
			                	 						
			                	 						// Kept in a field so LoginAsyncTask, which runs
			                	 						// later on a background thread, can send it.
			                	 						fbId = response.getGraphObject().getProperty("id").toString();
			                	 						
			                	 						looclApiConnection.WriteFaceBookDetail(response);
			                	 						
			                	 						editor.putBoolean("buyer_signup_fromFB", true);
			                	 						editor.commit();
			                	 						
			                	 						// Shown before the task starts, and dismissed either
			                	 						// by LoginAsyncTask or by the verification task it
			                	 						// chains to.
			                	 						psDialog = ProgressDialog.show(activity, null, "Verifying Facebook account, please wait...");
			            	    						new LoginAsyncTask().execute();
			                	 					}
			                	 					else{
			                	 						Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			                	 					}
			                	 				}
			                	 			});
			                	        	 re.executeAsync();
		                	        	 }
		                	         }
		                	      }
		                	});
		    			}
		    			else{
		    				// LoginPage "0" means buyer, so registration starts; any other value
		    				// skips registration and opens the seller page.
		    				if(preferences.getString("LoginPage", "0").equals("0")){
								psDialog = ProgressDialog.show(activity, null, "Registering, please wait...");
			    				new RegisterAsyncTask().execute();
			    			}
			    			else{
			    				Intent intent = new Intent(activity, LooclSellerPage1Activity.class);
			    				ComponentName cn = intent.getComponent();
			    				// makeRestartActivityTask clears the task so the new screen
			    				// becomes its root, and Back cannot return to this screen.
			    				Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
			    	            startActivity(mainIntent);
			    	            
			    	            finish();
			    			}
		    			}
	    			}
	    		}
	        }
	    });
		
		System.gc();
	}
	
	/**
	 * Forwards results from the Facebook login and permission screens to the active session so the
	 * status callback above gets its new state.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so the application is told whenever this screen
		// enters or leaves the foreground.
		LooclApplication.activityResumed();
		
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
	
	/**
	 * Runs Login off the UI thread and keeps its code in a field, since doInBackground returns
	 * null. onPostExecute branches on that code: 0 shows a connection error, 1 or 3 stores the
	 * session and opens a main screen, and 2 chains to a verification task.
	 */
	class LoginAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		 
		@Override
		protected Integer doInBackground(String... params) {
			// finalEmail and finalPsd are never assigned in this class, so on this screen only
			// fbId varies between calls.
			loginResult = looclApiConnection.Login(finalEmail, finalPsd, fbId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			Boolean error = false;
			
			if(loginResult == 0){
				psDialog.dismiss();
				// Cleared so a retry does not reuse the failed id.
				fbId = "";
				Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}
			else if(loginResult == 1 || loginResult == 3){	
				psDialog.dismiss();
				
	        	editor.putString("username", finalEmail);
	        	editor.putString("psd", finalPsd);
	        	editor.commit();
	        	
				// The key joins email, password and fbId: with both strings empty and fbId "123"
				// it is "Login___123". A missing key yields "", which JSONObject rejects, so
				// control goes to the catch block.
				String strResult = preferences.getString("Login_"+finalEmail + "_" + finalPsd + "_"+fbId, "");
				JSONObject resultJSONObject;
	        	try {    		
		    		resultJSONObject = new JSONObject(strResult);
		    		
		    		editor.putString("access_token", resultJSONObject.getString("access_token"));
		    		editor.putString("favourites", resultJSONObject.getString("favorites"));
		    		editor.putString("first_name", resultJSONObject.getString("first_name"));
		    		editor.putString("last_name", resultJSONObject.getString("last_name"));
		    		if(resultJSONObject.has("session_id")){
		    			editor.putString("session_id", resultJSONObject.getString("session_id"));
		    		}
		    		
		    		// org.json's getString returns the text "null" for a JSON null, so that
		    		// literal is mapped to blank values.
		    		if(resultJSONObject.has("postcode")){
		    			editor.putString("postcode", resultJSONObject.getString("postcode"));
		    			editor.putString("postcode_name", resultJSONObject.getString("postcode"));
		    			if(resultJSONObject.getString("postcode").equals("null"))
		    			{
		    				editor.putString("postcode", ""); 
		    				editor.putString("postcode_name", ""); 
		    			}
		    			
		    			// With a location, the display name becomes location_name plus postcode,
		    			// e.g. "Centre" and "3000" give "Centre, 3000".
		    			if(resultJSONObject.has("location_id")){
		    				if(resultJSONObject.getString("location_id").equals("null"))
			    			{
			    				editor.putString("postcode_id", "");
			    			}
		    				else{
		    					editor.putString("postcode_id", resultJSONObject.getString("location_id"));
		    					editor.putString("postcode_name", resultJSONObject.getString("location_name")+", "+resultJSONObject.getString("postcode"));
		    				}
		    			}
		    			else{
		    				editor.putString("postcode_id", "");
		    			}
		    		}
		    		else{
		    			editor.putString("postcode", ""); 
		    			editor.putString("postcode_name", ""); 
		    		}
		    		
		    		editor.putString("notification_range", resultJSONObject.getString("notification_range"));
		    		editor.putString("max_notifications", resultJSONObject.getString("max_notifications"));
		    		editor.putString("username", resultJSONObject.getString("email"));
		    		
		    		//seller parameters
		    		editor.putString("seller_id", "");
		    		// Seller image keys are blanked before the seller check so a buyer login keeps
		    		// no values from an earlier seller session.
		    		editor.putString("seller_store_img", "");
		    		editor.putString("seller_store_logo", "");
		    		// The presence of a seller object sets LoginPage to "1", otherwise "0", and
		    		// that flag picks the main screen opened below.
		    		if(resultJSONObject.has("seller")){
		    			// The seller value is read as text and parsed again, as is its location.
		    			JSONObject strResult2 = new JSONObject(resultJSONObject.getString("seller"));
		    			editor.putString("seller_id", strResult2.getString("id"));
		    			editor.putString("seller_store_name", strResult2.getString("store_name"));
		    			editor.putString("seller_store_number", strResult2.getString("phone_number"));
		    			editor.putString("seller_store_address", strResult2.getString("address"));
		    			
		    			JSONObject strResult3 = new JSONObject(strResult2.getString("location"));
		    			editor.putString("seller_store_lat", strResult3.getString("latitude"));
		    			editor.putString("seller_store_lon", strResult3.getString("longitude"));
		    			
		    			// Maps the category name to an index string from "0" to "9"; an unlisted
		    			// name leaves the earlier stored value unchanged.
		    			String category = strResult2.getString("products_category");
		    			if(category.equals("food_and_beverage"))
		    				editor.putString("seller_store_category", "0");
		    			else if(category.equals("health_and_beauty"))
		    				editor.putString("seller_store_category", "1");
		    			else if(category.equals("entertainment"))
		    				editor.putString("seller_store_category", "2");
		    			else if(category.equals("automotive"))
		    				editor.putString("seller_store_category", "3");
		    			else if(category.equals("electronics"))
		    				editor.putString("seller_store_category", "4");
		    			else if(category.equals("fashion"))
		    				editor.putString("seller_store_category", "5");
		    			else if(category.equals("home_and_garden"))
		    				editor.putString("seller_store_category", "6");
		    			else if(category.equals("sports"))
		    				editor.putString("seller_store_category", "7");
		    			else if(category.equals("toys_and_children"))
		    				editor.putString("seller_store_category", "8");
		    			else if(category.equals("general_department"))
		    				editor.putString("seller_store_category", "9");
		    	    	
		    			editor.putString("seller_storefront_img_name", strResult2.getString("image_storefront"));
		    			editor.putString("seller_img_logo", strResult2.getString("image_logo"));
		    			
		    			editor.putString("seller_all_deals", strResult2.getString("all_deals"));
		    	    	
		    			editor.putString("LoginPage", "1");
		    			editor.commit();
		    		}
		    		else{
		    			editor.putString("LoginPage", "0");
		    			editor.commit();
		    		}
		    		if(resultJSONObject.has("facebook_id")){
		    			editor.putString("facebook_id", resultJSONObject.getString("facebook_id"));
		    		}
		    		
		    		editor.commit();
		        }
		        catch (JSONException e) {
		        	e.printStackTrace();
		        	
		        	error = true;
		        	Toast.makeText(activity, "There's an error communicating with the server.", Toast.LENGTH_SHORT).show();
		        	editor.commit();
		        }
	        	
	        	if(error == false){
	        		// Reads back the LoginPage value that was just committed above.
	        		if(preferences.getString("LoginPage", "0").equals("0")){
	        			Intent intent = new Intent(activity, LooclBuyerDealMainActivity.class);
		    			ComponentName cn = intent.getComponent();
		    			Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
		                startActivity(mainIntent);
		                
		                finish();
		            }
		            else{
		            	Intent intent = new Intent(activity, LooclSellerDealMainActivity.class);
		    			ComponentName cn = intent.getComponent();
		    			Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
		                startActivity(mainIntent);
		                
		                finish();
		            }
	        	}
			}
			else if(loginResult == 2){
				// The dialog is left open here, and the verification task chosen by the same
				// sign_up_fb flag dismisses it.
				if(preferences.getBoolean("sign_up_fb", false) == true){
					new VerifyFBAsyncTask().execute();
				}
				else{
					new VerifyEmailAsyncTask().execute();
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Calls Register in the background and then branches on the same codes: 1 or 3 opens the buyer
	 * main screen, and 2 shows the stored "Register" text as the message.
	 */
	class RegisterAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		 
		@Override
		protected Integer doInBackground(String... params) {
			loginResult = looclApiConnection.Register();
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			psDialog.dismiss();
			
			if(loginResult == 0){
				Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}
			else if(loginResult == 1 || loginResult == 3){	
				// Sends an analytics event carrying the stored first name, with -1 as its value.
				looclApiConnection.SendAnalyticsEvent(3, "Buyer Registration", preferences.getString("first_name", ""), -1L);
				
	        	editor.putBoolean("shown", false);
	        	editor.commit();
	        	
				// If the stored "Register" text will not parse, the access token is not saved, but
				// the buyer screen still opens.
				String strResult = preferences.getString("Register", "");
				JSONObject resultJSONObject;
	        	try {    		
		    		resultJSONObject = new JSONObject(strResult);
		    		
		    		editor.putString("access_token", resultJSONObject.getString("access_token"));
		    		editor.commit();
		        }
		        catch (JSONException e) {
		        	e.printStackTrace();
		        	editor.commit();
		        }
	        	
	        	Intent intent = new Intent(activity, LooclBuyerDealMainActivity.class);
    			ComponentName cn = intent.getComponent();
    			Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                startActivity(mainIntent);
                
                finish();
			}
			else if(loginResult == 2){
				// On result 2 the stored "Register" value is shown as-is.
				Toast.makeText(activity, preferences.getString("Register", ""), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Verifies the email in the background. On 1 or 3 it clears the Facebook sign-up flag, then
	 * opens the seller page if LoginPage is "1" and otherwise registers.
	 */
	class VerifyEmailAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		 
		@Override
		protected Integer doInBackground(String... params) {
			loginResult = looclApiConnection.VerifyEmail();
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			psDialog.dismiss();
			
			if(loginResult == 0){
				Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}
			else if(loginResult == 1 || loginResult == 3){	
				editor.putBoolean("buyer_signup_fromFB", false);
        		editor.commit();
        		
        		if(preferences.getString("LoginPage", "0").equals("1")){
        			Intent intent = new Intent(activity, LooclSellerPage1Activity.class);
    				ComponentName cn = intent.getComponent();
    				Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
    	            startActivity(mainIntent);
    	            
    	            finish();
        		}
        		else{
        			// A new dialog is needed because the previous one was dismissed at the start
        			// of onPostExecute.
        			psDialog = ProgressDialog.show(activity, null, "Signing up, please wait...");
    				new RegisterAsyncTask().execute();
        		}
			}
			else if(loginResult == 2){
				Toast.makeText(activity, "Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Verifies the Facebook account in the background. Success leads to registration, while 0 or 2
	 * wipes the Facebook-derived name, id, details and flag so a later attempt starts empty.
	 */
	class VerifyFBAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		 
		@Override
		protected Integer doInBackground(String... params) {
			loginResult = looclApiConnection.VerifyFB();
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			psDialog.dismiss();
			
			if(loginResult == 0){
				Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				
				editor.putString("first_name", "");
        		editor.putString("last_name", "");
        		editor.putString("facebook_id", "");
        		editor.putString("facebook_detail", "");
        		editor.putBoolean("buyer_signup_fromFB", false);
        		editor.commit();
			}
			else if(loginResult == 1 || loginResult == 3){	
				psDialog = ProgressDialog.show(activity, null, "Signing up, please wait...");
				new RegisterAsyncTask().execute();
			}
			else if(loginResult == 2){
				Toast.makeText(activity, "This Facebook account has been used by another user. Please use another Facebook account instead.", Toast.LENGTH_SHORT).show();
				
				editor.putString("first_name", "");
        		editor.putString("last_name", "");
        		editor.putString("facebook_id", "");
        		editor.putString("facebook_detail", "");
        		editor.putBoolean("buyer_signup_fromFB", false);
        		editor.commit();
			}
		}
		
		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
