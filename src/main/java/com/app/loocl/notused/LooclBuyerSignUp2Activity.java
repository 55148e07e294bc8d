/*
 * Runs the second buyer sign-up screen. It ticks whichever method, Facebook or email, was chosen
 * before this screen, and lets the user open a terms dialog. It then runs a chain of background
 * tasks that verify the account and register it. The Facebook button only acts when email was
 * chosen, and the email button only acts when Facebook was chosen. Each button saves profile data
 * to the shared preferences and starts a verify task; on result 1 or 3 that task starts
 * RegisterAsyncTask, which the Continue button also starts directly. Steps share state through the
 * static preferences and editor, finalEmail/finalPsd and the single psDialog field.
 */
package com.app.loocl.notused;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.loocl.LooclApiConnection;
import com.app.loocl.LooclApplication;
import com.app.loocl.LooclBuyerDealMainActivity;
import com.app.loocl.LooclBuyerListDetailActivity;
import com.app.loocl.LooclBuyerStoreMainActivity;
import com.app.loocl.LooclSettingActivity;
import com.app.loocl.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclBuyerSignUp2Activity extends Activity {
	
	/**
	 * Holds the progress dialog on screen. Each click or task shows a new one here, and the next
	 * onPostExecute dismisses whichever one the field holds at that moment.
	 */
	ProgressDialog psDialog;
	
	/**
	 * Static so every listener and nested task uses the same instance; reassigned from the
	 * application context on each onCreate.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;
	
	/**
	 * Credentials that RegisterAsyncTask writes back after a successful registration. They are
	 * seeded from stored preferences in onCreate and overwritten by the email dialog.
	 */
	String finalEmail = "", finalPsd = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loocl_buyer_sign_up2);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		// Missing keys give empty strings, so a later registration writes back empty credentials
		// unless the email dialog filled these in.
		finalEmail = preferences.getString("username", "");
		finalPsd = preferences.getString("psd", "");
		
		looclApiConnection = new LooclApiConnection(getApplication());
		
		TextView preview_text = (TextView)findViewById(R.id.preview_text);
		ImageView sign_up_fb = (ImageView)findViewById(R.id.sign_up_fb);
		ImageView sign_up_mail = (ImageView)findViewById(R.id.sign_up_mail);
		
		RelativeLayout continue_layout = (RelativeLayout)findViewById(R.id.continue_layout);
		
		// The flag defaults to false when absent, so with no stored choice the email button gets
		// the tick.
		if (preferences.getBoolean("buyer_signup_fromFB", false)){
			sign_up_fb.setImageResource(R.drawable.btn_facebook_tick);
		}
		else{
			sign_up_mail.setImageResource(R.drawable.btn_email_tick);
		}
		
		continue_layout.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {	
 				// Continue goes straight to registration with whatever is already stored, skipping
 				// both verify tasks.
 				psDialog = ProgressDialog.show(LooclBuyerSignUp2Activity.this, null, "Signing up, please wait...");
 				new RegisterAsyncTask().execute();
 			}
		 });
		
		preview_text.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				looclApiConnection.SendAnalyticsTrack("Terms and Conditions");
 				AlertDialog.Builder editDialog = new AlertDialog.Builder(LooclBuyerSignUp2Activity.this);
 				editDialog.setTitle("Terms and Conditions");
 				  
 				View child = getLayoutInflater().inflate(R.layout.dialog_loocl_terms_and_conditions, null);
 				WebView text = (WebView) child.findViewById(R.id.text);
 				// The terms text comes from an HTML file bundled in the app's assets, so showing
 				// it needs no network.
 				text.loadUrl("file:///android_asset/terms_and_conditions.html");
 				editDialog.setView(child);
 				  
 				// The handler is empty because an AlertDialog button closes its dialog by itself.
 				editDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface arg0, int arg1) {
 					}
 				});
 				editDialog.show();
 			}
		 });
		
		sign_up_fb.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				
 				// A stored Facebook choice makes this click do nothing, since the Facebook path is
 				// only offered after email was chosen.
 				if (preferences.getBoolean("buyer_signup_fromFB", false) == false){
 					// Passing true lets the Facebook login UI appear. The callback runs on each
 					// session state change, so the checks below run every time it fires while the
 					// session is open.
 					Session.openActiveSession(LooclBuyerSignUp2Activity.this, true, new Session.StatusCallback() { 
 						// callback when session changes state 
 						@Override 
 						public void call(final Session session, SessionState state, Exception exception) { 
 							if (session.isOpened()) {
 								
 								// scope declaration 
 					            List<String> PERMISSIONS = Arrays.asList("email", "public_profile"); 

 					            // get active permissions 
 					            List<String> permissions = session.getPermissions(); 

 					            // If email or public_profile is not yet granted, the code requests
 					            // both and goes no further in this call; the profile request is
 					            // only sent once both are present.
 					            if (!looclApiConnection.isSubsetOf(PERMISSIONS, permissions)) { 
 					                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest( 
 					                        LooclBuyerSignUp2Activity.this, PERMISSIONS); 
 					                session.requestNewReadPermissions(newPermissionsRequest); 
 					            }
 					            else{
 					        		// Builds a Graph API request for the signed-in user ("me"),
 					        		// limited to the listed fields and bound to this session.
 					        		Request re = new Request();
 					        		Bundle bundle = new Bundle(); // request any params into bundle
 					        		bundle.putString("fields", "name, age_range, id, first_name, timezone, email, locale, last_name, gender");
 					        		re.setParameters(bundle);
 					        		re.setSession(session);
 					        		re.setGraphPath("me");
 					        		
 					        		re.setCallback(new Request.Callback() {
 					        		  @Override
 					        		  public void onCompleted(Response response) {
 					        			  System.out.println("response:" + response);
 					        			  
 					        			  // A response without a graph object is reported to the
 					        			  // user as a connection problem.
 					        			  if (response.getGraphObject() != null){
 											  editor.putString("first_name", response.getGraphObject().getProperty("first_name").toString());
 		 									  editor.putString("last_name", response.getGraphObject().getProperty("last_name").toString());
 		 									  editor.putString("facebook_id", response.getGraphObject().getProperty("id").toString());
 		 									  editor.commit();
 		 									  
 		 									  // The stored names and id plus the full response are
 		 									  // saved before VerifyFBAsyncTask runs, and that task
 		 									  // clears these keys again on failure.
 		 									  looclApiConnection.WriteFaceBookDetail(response);
 		 									  
 		 									  psDialog = ProgressDialog.show(LooclBuyerSignUp2Activity.this, null, "Verifying Facebook account, please wait...");
 		 									  new VerifyFBAsyncTask().execute();
 					        			  }
 					        			  else{
 					        				  Toast.makeText(LooclBuyerSignUp2Activity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
 					        			  }
 					        		  }
 					        		});
 					        		    
 					        		re.executeAsync();
 					            }
 							}
 						}
 					});
 				}
 			}
		});
		
		sign_up_mail.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// Mirror of the Facebook button: this dialog only opens when Facebook was the
 				// stored choice.
 				if (preferences.getBoolean("buyer_signup_fromFB", false)){
 					AlertDialog.Builder editDialog = new AlertDialog.Builder(LooclBuyerSignUp2Activity.this);
 					editDialog.setTitle("New User");
 					  
 					View child = getLayoutInflater().inflate(R.layout.dialog_loocl_seller_sign_up_new, null);
 					final EditText email = (EditText) child.findViewById(R.id.email);
 					final EditText psd = (EditText) child.findViewById(R.id.psd);
 					final EditText first_name = (EditText) child.findViewById(R.id.first_name);
 					final EditText last_name = (EditText) child.findViewById(R.id.last_name);
 					editDialog.setView(child);			
 					  
 					editDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface arg0, int arg1) {	
 							// All four fields must be non-empty before length is checked. For
 							// example, a five-character password such as "abc12" passes the first
 							// check but fails the next one.
 							if (email.getText().toString().equals("") || psd.getText().toString().equals("") || first_name.getText().toString().equals("") || last_name.getText().toString().equals("")){
 								Toast.makeText(LooclBuyerSignUp2Activity.this, "Please fill in all the required fields.", Toast.LENGTH_SHORT).show();
 							}
 							else{
 								if (psd.getText().length() < 6){
 									Toast.makeText(LooclBuyerSignUp2Activity.this, "Password must be at least 6 characters.", Toast.LENGTH_SHORT).show();
 								}
 								else{
 									// Credentials and names are committed before verification
 									// starts; RegisterAsyncTask later writes finalEmail/finalPsd
 									// again on success.
 									finalEmail = email.getText().toString();
 									finalPsd = psd.getText().toString();
 									
 									editor.putString("username", finalEmail);
 									editor.putString("psd", finalPsd);
 									editor.putString("first_name", first_name.getText().toString());
 									editor.putString("last_name", last_name.getText().toString());
 									editor.commit();
 									
 									psDialog = ProgressDialog.show(LooclBuyerSignUp2Activity.this, null, "Verifying email, please wait...");
 									new VerifyEmailAsyncTask().execute();
 								}
 							}
 						}
 					});
 					
 					editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface arg0, int arg1) {
 							
 						}
 					});
 					AlertDialog dialog = editDialog.show();
 			         Window window = dialog.getWindow();
 			         // Shows the soft keyboard as soon as the dialog appears, so the user can type
 			         // straight away.
 			         window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
 				}
 			}
		 });
		
		System.gc();
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the resume and pause of this screen to the application's static tracking
        // methods.
        LooclApplication.activityResumed();
        
        System.gc();
    }
    
    @Override 
    protected void onPause() {
        super.onPause();
        LooclApplication.activityPaused();
    }
    
    /**
     * Runs VerifyFB off the UI thread. The code is kept in loginResult while doInBackground
     * returns null, so onPostExecute reads the field and ignores its argument.
     */
    class VerifyFBAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;
		
 		@Override
 		protected Integer doInBackground(String... param) {
 			loginResult = looclApiConnection.VerifyFB();
 			
 			return null;
 		}
 	 
 		@Override
 		protected void onPostExecute(Integer result) {
 			super.onPostExecute(result);
 			psDialog.dismiss();
 			
 			// Code 0 means a network error here. The Facebook keys written before the task are
 			// reset to empty strings so no partial profile remains.
 			if (loginResult == 0){
 				Toast.makeText(LooclBuyerSignUp2Activity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
 				editor.putString("first_name", "");
				editor.putString("last_name", "");
				editor.putString("facebook_id", "");
				editor.putString("facebook_detail", "");
				editor.commit();
 			}
 			else if (loginResult == 1 || loginResult == 3){
 				psDialog = ProgressDialog.show(LooclBuyerSignUp2Activity.this, null, "Signing up, please wait...");
				new RegisterAsyncTask().execute();
 			}
 			else if (loginResult == 2){
 				Toast.makeText(LooclBuyerSignUp2Activity.this, "This Facebook account has been used by another user. Please use another Facebook account instead.", Toast.LENGTH_SHORT).show();
 				
 				editor.putString("first_name", "");
				editor.putString("last_name", "");
				editor.putString("facebook_id", "");
				editor.putString("facebook_detail", "");
				editor.commit();
 			}
 		}
 	 
 		/**
 		 * Pass-through hook that adds nothing to the base behaviour.
 		 */
 		@Override
 		protected void onProgressUpdate(Integer... values) {
 			super.onProgressUpdate(values);						
 		}
 	 
 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 		}
 	}
    
    /**
     * Same shape as VerifyFBAsyncTask but calls VerifyEmail. On failure the credentials stored by
     * the email dialog are left in preferences.
     */
    class VerifyEmailAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;
		
 		@Override
 		protected Integer doInBackground(String... param) {
 			loginResult = looclApiConnection.VerifyEmail();
 			
 			return null;
 		}
 	 
 		@Override
 		protected void onPostExecute(Integer result) {
 			super.onPostExecute(result);
 			
 			psDialog.dismiss();
 			
 			if (loginResult == 0){
 				Toast.makeText(LooclBuyerSignUp2Activity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
 			}
 			else if (loginResult == 1 || loginResult == 3){
 				psDialog = ProgressDialog.show(LooclBuyerSignUp2Activity.this, null, "Signing up, please wait...");
				new RegisterAsyncTask().execute();
 			}
 			else if (loginResult == 2){
 				Toast.makeText(LooclBuyerSignUp2Activity.this, "Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.", Toast.LENGTH_SHORT).show();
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
    
    /**
     * Performs registration in the background. Codes 1 and 3 count as success, 0 as a network
     * error, and 2 as a server rejection whose text is shown.
     */
    class RegisterAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;
		
 		@Override
 		protected Integer doInBackground(String... param) {
 			loginResult = looclApiConnection.Register();
 			
 			return null;
 		}
 	 
 		@Override
 		protected void onPostExecute(Integer result) {
 			super.onPostExecute(result);
 			
 			psDialog.dismiss();
 			
 			if (loginResult == 0){
 				Toast.makeText(LooclBuyerSignUp2Activity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
 			}
 			else if (loginResult == 1 || loginResult == 3){

 				// Logs a registration analytics event tagged with the stored first name, and -1 as
 				// the value.
 				looclApiConnection.SendAnalyticsEvent(3, "Buyer Registration", preferences.getString("first_name", ""), (long)-1);
 				 				
 				editor.putString("username", finalEmail);
 				editor.putString("psd", finalPsd);
 				
 				// Resets "shown" to false after every successful registration.
 				editor.putBoolean("shown", false);
 				editor.commit();
 				
 				
 				// Takes the JSON stored under "Register" and saves its access_token. If the text
 				// is not JSON or lacks the key, the exception is printed and access_token keeps
 				// its previous value, but navigation still happens.
 				String strResult = preferences.getString("Register", "");
 				try {
					JSONObject resultJSONObject = new JSONObject(strResult);
					
					editor.putString("access_token", resultJSONObject.getString("access_token"));
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					editor.commit();
				}
 				 				 				 				
 				// Preview mode is switched off first, then "preview_mode_next_page" picks the next
 				// screen. The values "1" (also the default) and "2" restart the task on the store
 				// or settings screen; "3" opens list detail on top of the existing stack; any
 				// other value opens nothing. The activity finishes in every case.
 				if (preferences.getBoolean("preview_mode", false)) {
 					looclApiConnection.SendAnalyticsEvent(3, "User Preview", "", (long)-1);
 					
 					editor.putBoolean("preview_mode", false);
 					editor.commit();
 					 					
 					if (preferences.getString("preview_mode_next_page", "1").equals("1")) {
 						Intent i = new Intent(LooclBuyerSignUp2Activity.this, LooclBuyerStoreMainActivity.class);
 						ComponentName cn = i.getComponent();
 						Intent i2 = IntentCompat.makeRestartActivityTask(cn);
 						startActivity(i2);
 					}
 					else if (preferences.getString("preview_mode_next_page", "1").equals("2")) {
 						Intent i = new Intent(LooclBuyerSignUp2Activity.this, LooclSettingActivity.class);
 						ComponentName cn = i.getComponent();
 						Intent i2 = IntentCompat.makeRestartActivityTask(cn);
 						startActivity(i2);
 					}
 					else if (preferences.getString("preview_mode_next_page", "1").equals("3")) {
 						Intent i = new Intent(LooclBuyerSignUp2Activity.this, LooclBuyerListDetailActivity.class);
 						startActivity(i);
 					}
 					finish();
 				}
 				else{
 					// Outside preview mode, the task is cleared and restarted with the deal screen
 					// as its root, so back does not return to sign-up.
 					Intent i = new Intent(LooclBuyerSignUp2Activity.this, LooclBuyerDealMainActivity.class);
 			    	ComponentName cn = i.getComponent();
 			    	Intent i2 = IntentCompat.makeRestartActivityTask(cn);
 			    	startActivity(i2);
 			    	finish();
 				}
 				
 				
 			}
 			else if (loginResult == 2){
 				// On code 2 the raw "Register" preference text is shown to the user as the error
 				// message.
 				Toast.makeText(LooclBuyerSignUp2Activity.this, preferences.getString("Register", ""), Toast.LENGTH_SHORT).show();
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
