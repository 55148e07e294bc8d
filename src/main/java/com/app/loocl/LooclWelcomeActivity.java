/*
 * Runs the welcome screen and logs the user in, either automatically from credentials saved in
 * shared preferences or through a login dialog that takes an email and password or a Facebook
 * session. Every login path sets finalEmail, finalPsd and fbId, shows psDialog, then runs
 * LoginAsyncTask, which calls looclApiConnection.Login off the main thread and reads the server
 * reply back from preferences under a key built from those three fields. On success the reply is
 * copied into many preference keys and the buyer or seller main activity is started as a new task.
 * On failure the logo is moved up and the login dialog reopens. A forgot-password dialog drives
 * ForgotPasswordAsyncTask the same way, and analytics flags in preferences record which buttons
 * were pressed and when.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclWelcomeActivity extends Activity{

	/**
	 * Always this activity, kept so the anonymous listeners and tasks can pass it as a Context.
	 */
	Activity activity;
	SharedPreferences preferences;
	/**
	 * One editor shared by every handler and both tasks; each group of writes ends with commit.
	 */
	SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;
	/**
	 * finalEmail, finalPsd and fbId are the login inputs read by LoginAsyncTask on its background
	 * thread, so each path assigns them before calling execute. An empty string means "not set".
	 */
	String finalEmail = "";
	String finalPsd = "";
	String fbId = "";
	/**
	 * Checked and set only on the Facebook path and cleared in LoginAsyncTask.onPostExecute, so
	 * repeated Graph callbacks start at most one login at a time.
	 */
	boolean isRunning = false;
	ImageView logo;
	ImageView logo2;
	ImageView up_layout;
	/**
	 * Both tasks dismiss this in onPostExecute without a null check, so every path assigns it just
	 * before calling execute.
	 */
	ProgressDialog psDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);
		setContentView(R.layout.activity_loocl_welcome);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		activity = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
		editor = preferences.edit();
		looclApiConnection = new LooclApiConnection(getApplication());
		
		ImageView start_img = (ImageView) findViewById(R.id.start_img);
		ImageView login_img = (ImageView) findViewById(R.id.login_img);
		logo = (ImageView) findViewById(R.id.logo);
		logo2 = (ImageView) findViewById(R.id.logo2);
		RelativeLayout preview_text_layout = (RelativeLayout) findViewById(R.id.preview_text_layout);
		up_layout = (ImageView) findViewById(R.id.up_layout);
		
		// The device is checked, then the stored registration id is read. An empty id means the
		// device is not registered yet, so registration is started. Otherwise the id is saved
		// under device_token.
		GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        
        if (regId.equals("")) {
         // Automatically registers application on startup.
         GCMRegistrar.register(this, "537570433983");
        } else {
        	editor.putString("device_token", regId);
   		 	editor.commit();
      }
		
		start_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The press time is stored in whole seconds: getTimeInMillis()/1000 turns
				// 1500000000123 ms into 1500000000.
				Calendar cal = Calendar.getInstance();
				editor.putBoolean("AnalyticsPressStart", true);
				editor.putLong("AnalyticsPressStartTime", cal.getTimeInMillis()/1000);
				editor.commit();
				Intent i = new Intent(activity, LooclWelcome2Activity.class);
				startActivity(i);
			}
		});
		login_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				editor.putBoolean("AnalyticsPressLogin", true);
				editor.putLong("AnalyticsPressLoginTime", cal.getTimeInMillis()/1000);
				editor.commit();
				ShowLoginDialog();
			}
		});
		
		preview_text_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the terms from an HTML file bundled in the app's assets inside a WebView.
				// The OK button only closes the dialog.
				looclApiConnection.SendAnalyticsTrack("Terms and Conditions");
				AlertDialog.Builder editDialog = new AlertDialog.Builder(activity);
				editDialog.setTitle("Terms and Conditions");
				View child = getLayoutInflater().inflate(R.layout.dialog_loocl_terms_and_conditions, null);
				WebView text = (WebView) child.findViewById(R.id.text);
				text.loadUrl("file:///android_asset/terms_and_conditions.html");
				editDialog.setView(child);
				editDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
				editDialog.show();
			}
		});
		
		finalEmail = preferences.getString("username", "");
		finalPsd = preferences.getString("psd", "");
		fbId = preferences.getString("facebook_id", "");
		System.out.println("finalEmail:"+finalEmail+" fbId:"+fbId);
		if((!finalEmail.equals("") && !finalPsd.equals("")) || !fbId.equals("")){
			editor.putBoolean("AnalyticsAutoLogin", true);
			editor.commit();
			
			// The dialog is created before the task starts because onPostExecute dismisses it.
			psDialog = ProgressDialog.show(activity, null, "Accessing Loocl"); 
			new LoginAsyncTask().execute();
		}
		else{
			editor.putBoolean("AnalyticsAutoLogin", false);
			editor.commit();
			startAnimation();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();
		System.gc();
		// Clearing the press flags on every resume means each flag set by a button press holds
		// only until this screen comes back to the front.
		editor.putBoolean("AnalyticsPressLogin", false);
		editor.putBoolean("AnalyticsPressStart", false);
		editor.putBoolean("AnalyticsPressForgot", false);
		editor.commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards the result to the active Facebook session so the login UI opened by
	    // openActiveSession can complete and fire its status callback.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Builds and shows the login dialog. It is prefilled from finalEmail and finalPsd, so after
	 * displayDialogAgainIfFailed, which clears finalPsd, only the email comes back.
	 */
	public void ShowLoginDialog(){
		AlertDialog.Builder editDialog = new AlertDialog.Builder(activity);
		View child = getLayoutInflater().inflate(R.layout.dialog_loocl_login_new, null);
		final EditText email = (EditText) child.findViewById(R.id.email);
		final EditText psd = (EditText) child.findViewById(R.id.psd);
		TextView forgot_psd_text = (TextView) child.findViewById(R.id.forgot_psd_text);
		ImageView login_with_fb = (ImageView) child.findViewById(R.id.login_with_fb);
		
		email.setText(finalEmail);
		psd.setText(finalPsd);
		
		login_with_fb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The status callback can run on each session state change. Only an opened session
				// goes on to the permission check and the profile request.
				Session.openActiveSession(activity, true, new Session.StatusCallback() {
				// callback when session changes state
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						List<String> PERMISSIONS = Arrays.asList("email", "public_profile");
						List<String> p =session.getPermissions();
						
						// When isSubsetOf returns false for the required list against the granted
						// list, more read permissions are requested and this call returns without
						// fetching the profile. The fetch is left to a later callback once the
						// session is open with them.
						if(!looclApiConnection.isSubsetOf(PERMISSIONS, p)){
							Session.NewPermissionsRequest newPermissionsRequest = new Session
									.NewPermissionsRequest(activity, PERMISSIONS);
							session.requestNewReadPermissions(newPermissionsRequest);
							return;
						}
						
						// Asks the Graph "me" path for the listed profile fields. executeAsync
						// runs the request off the main thread and delivers onCompleted later.
						Request request = new Request();
						Bundle parameters = new Bundle();
						
						parameters.putString("fields", "name, age_range, id, first_name, timezone, email, locale, last_name, gender");
						request.setParameters(parameters);
						request.setSession(session);
						request.setGraphPath("me");	
						request.setCallback(new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								System.out.println("response:"+response);
								// A response with no graph object is reported as a connection
								// error and no login starts.
								if(response.getGraphObject() != null){
									// The id is kept both in preferences and in fbId. finalEmail
									// and finalPsd keep whatever values they already had, and all
									// three are passed to Login and used in the reply key.
									editor.putString("facebook_id", response.getGraphObject().getProperty("id").toString());
									editor.commit();
									fbId = response.getGraphObject().getProperty("id").toString();
									looclApiConnection.WriteFaceBookDetail(response);
									if(!isRunning){
										isRunning=true;
										psDialog = ProgressDialog.show(activity, null, "Logging in, please wait..."); 
										new LoginAsyncTask().execute();
									}
								}
								else{
									Toast toast = Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT );
									toast.show();
								}
							}
						});
						
						request.executeAsync();
					}
				}
				});
				
			}
		});
		
		forgot_psd_text.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Records the forgot-password press and its time in seconds, the same way
						// the start and login buttons do.
						Calendar cal = Calendar.getInstance();
						editor.putBoolean("AnalyticsPressForgot", true);
						editor.putLong("AnalyticsPressForgotTime", cal.getTimeInMillis()/1000);
						editor.commit();
						AlertDialog.Builder editDialog = new AlertDialog.Builder(activity);
						editDialog.setTitle("Forgot Password");
						View child = getLayoutInflater().inflate(R.layout.dialog_loocl_forgot_psd, null);
						final EditText email = (EditText) child.findViewById(R.id.email);
						editDialog.setView(child);
						editDialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Only two checks are made on the raw text: it must be non-empty
								// and it must contain "@". For example "ab" is rejected and "a@b"
								// is accepted. The dialog closes after the button either way, so a
								// rejected entry has to be typed again.
								if(email.getText().toString().equals("")){
									Toast toast = Toast.makeText(activity, "Please fill in the email field.", Toast.LENGTH_SHORT );
									toast.show();
								}
								else if(!email.getText().toString().contains("@")){
									Toast toast = Toast.makeText(activity, "Please fill in a valid email address.", Toast.LENGTH_SHORT );
									toast.show();
								}
								else{
									// Overwrites finalEmail, which ForgotPasswordAsyncTask reads.
									// The same value also prefills the next login dialog.
									finalEmail = email.getText().toString();
									psDialog = ProgressDialog.show(activity, "Message", "Sending request, please wait..."); 
									new ForgotPasswordAsyncTask().execute();
								}
							}
						});
						editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Cancelling undoes the press flag set when the dialog opened.
								editor.putBoolean("AnalyticsPressForgot", false);
								editor.commit();
							}
						});
						AlertDialog dialog = editDialog.show();
						// Keeps the soft keyboard open so the email field can be typed into at
						// once.
						dialog.getWindow().setSoftInputMode(
					            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
		});
		
		editDialog.setView(child);
		editDialog.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(!email.getText().toString().equals("") && !psd.getText().toString().equals("")){
					finalEmail = email.getText().toString();
					finalPsd = psd.getText().toString();
					fbId = "";
					editor.putString("facebook_id", "");
					editor.commit();
					
					psDialog = ProgressDialog.show(activity, null, "Logging in, please wait..."); 
					new LoginAsyncTask().execute();
				}
				else{
					Toast toast = Toast.makeText(activity, "Please fill in all the required fields.", Toast.LENGTH_SHORT );
					toast.show();
				}
			}
		});
		editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		AlertDialog dialog = editDialog.show();
		// Forces the keyboard to show for the login fields as soon as the dialog appears.
		dialog.getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Clears the password, moves the logo to its final raised position at once, hides up_layout
	 * and logo2, then reopens the login dialog. The offset is a quarter of the screen height: on a
	 * 1920 px tall display the logo moves up 480 px. A duration of 0 makes the jump instant, and
	 * fillAfter keeps the logo there once the animation ends.
	 */
	void displayDialogAgainIfFailed(){
		finalPsd = "";
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		System.out.println("Y:"+logo.getY()+" logo.getY():"+logo.getY());
		
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height/4);
		animation.setDuration(0);
		animation.setFillAfter(true);
		logo.startAnimation(animation);
		
		up_layout.setVisibility(View.GONE);
		logo2.setVisibility(View.GONE);
		
		ShowLoginDialog();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
	
	void startAnimation(){
		// After a logout the intro is skipped. The flag is consumed here so the next launch plays
		// the full animation, and the logo is placed in its raised position with no motion.
		if(preferences.getBoolean("from_logout", false)){
			logo2.setVisibility(View.GONE);
			up_layout.setVisibility(View.GONE);
			
			editor.putBoolean("from_logout", false);
			editor.commit();
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int height = size.y;
			System.out.println("Y:"+logo.getY()+" logo.getY():"+logo.getY());
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height/4);
			animation.setDuration(0);
			animation.setFillAfter(true);
			logo.startAnimation(animation);
		}
		else{
		// Intro sequence: logo2 is hidden at once. After 1000 ms the logo slides up a quarter of
		// the screen height over 1000 ms. After 1500 ms up_layout gets a 500 ms fade from fully
		// opaque to transparent, which fillAfter holds at the end.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AlphaAnimation ani = new AlphaAnimation(1, 0);
				ani.setDuration(500);
				ani.setFillAfter(true);
				up_layout.setAnimation(ani);
			}
		}, 1500);
		
		
		logo2.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int height = size.y;
				System.out.println("Y:"+logo.getY()+" logo.getY():"+logo.getY());
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height/4);
				animation.setDuration(1000);
				animation.setFillAfter(true);
				logo.startAnimation(animation);
			}
		}, 1000);
		}
	}
	
	/**
	 * doInBackground always returns null, so the result travels in loginResult instead. Codes
	 * handled in onPostExecute are 0 for a connection error, 1 or 3 for success, and 2 for a
	 * server-side failure. Any other value only dismisses the dialog and clears
	 * AnalyticsAutoLogin.
	 */
	class LoginAsyncTask extends AsyncTask<String, Integer, Integer> {

		int loginResult = 0;
		
		@Override
		protected Integer doInBackground(String... arg0) {
			loginResult = looclApiConnection.Login(finalEmail, finalPsd, fbId);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			psDialog.dismiss();
			isRunning=false;
			
			Boolean error = false;
			// Cleared after any attempt finishes, so the auto-login flag covers only the launch
			// that started it.
			editor.putBoolean("AnalyticsAutoLogin", false);
			editor.commit();
			if(loginResult == 0){
				fbId = "";
				Toast toast = Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT );
				toast.show();
				displayDialogAgainIfFailed();
			}
			else if(loginResult == 1 || loginResult == 3){
					// The typed credentials are saved before the reply is parsed. username is
					// overwritten a few lines later with the email the server returns.
					editor.putString("username", finalEmail);
					editor.putString("psd", finalPsd);
					editor.commit();
					
				// The reply is read from preferences under the key built from the same three
				// fields passed to Login. A missing entry gives "", and new JSONObject("") throws
				// JSONException, which takes the error branch below.
				String strResult = preferences.getString("Login_"+finalEmail+"_"+finalPsd+"_"+fbId, "");
				try {
					JSONObject resultJSONObject = new JSONObject(strResult);
					System.out.println("access_token received");
					// access_token, favorites (stored as favourites), first_name, last_name,
					// notification_range, max_notifications and email are read with getString and
					// throw if absent. session_id, postcode, location_id, seller and facebook_id
					// are read only when has() finds them.
					editor.putString("access_token", resultJSONObject.getString("access_token"));
					editor.putString("favourites", resultJSONObject.getString("favorites"));
					editor.putString("first_name", resultJSONObject.getString("first_name"));
					editor.putString("last_name", resultJSONObject.getString("last_name"));
					if(resultJSONObject.has("session_id"))
						editor.putString("session_id", resultJSONObject.getString("session_id"));
					
					// A postcode equal to the text "null" is stored as empty. When location_id is
					// present and not "null", postcode_name becomes "location_name, postcode":
					// location "Town" with postcode "AB1" gives "Town, AB1".
					if(resultJSONObject.has("postcode")){
						editor.putString("postcode", resultJSONObject.getString("postcode"));
						// postcode_name is replaced by "location, postcode" when a location is known
						editor.putString("postcode_name", resultJSONObject.getString("postcode"));
						if(resultJSONObject.getString("postcode").equals("null")){
							editor.putString("postcode", "");
							editor.putString("postcode_name", "");
						}
						
						if(resultJSONObject.has("location_id")){
							if(resultJSONObject.getString("location_id").equals("null"))
								editor.putString("postcode_id", "");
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
					
					// These seller keys are reset first so that a login without a seller object
					// leaves no seller id from an earlier session.
					editor.putString("seller_id", "");
					editor.putString("seller_store_img", "");
					editor.putString("seller_store_logo", "");
					if(resultJSONObject.has("seller")){
						// The seller value and its location are themselves JSON text, so each one
						// is parsed again as a separate object.
						JSONObject resultSellerJSONObject = new JSONObject(resultJSONObject.getString("seller"));
						editor.putString("seller_id", resultSellerJSONObject.getString("id"));
						editor.putString("seller_store_name", resultSellerJSONObject.getString("store_name"));
						editor.putString("seller_store_number", resultSellerJSONObject.getString("phone_number"));
						editor.putString("seller_store_address", resultSellerJSONObject.getString("address"));
						
						JSONObject resultLocationJSONObject = new JSONObject(resultSellerJSONObject.getString("location"));
						editor.putString("seller_store_lat", resultLocationJSONObject.getString("latitude"));
						editor.putString("seller_store_lon", resultLocationJSONObject.getString("longitude"));
						
						// The category name is mapped to an index string from "0" to "9": "sports"
						// gives "7". A name outside the list leaves seller_store_category
						// unchanged.
						String category = resultSellerJSONObject.getString("products_category");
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
						
						editor.putString("seller_storefront_img_name", resultSellerJSONObject.getString("image_storefront"));
						editor.putString("seller_img_logo", resultSellerJSONObject.getString("image_logo"));
						editor.putString("seller_all_deals", resultSellerJSONObject.getString("all_deals"));
						
						// LoginPage is read back below to choose the seller main screen ("1") or
						// the buyer main screen ("0").
						editor.putString("LoginPage", "1");
						editor.commit();
					}
					else{
						editor.putString("LoginPage", "0");
						editor.commit();
					}
					
					if(resultJSONObject.has("facebook_id"))
						editor.putString("facebook_id", resultJSONObject.getString("facebook_id"));
					
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					error = true;
					Toast toast = Toast.makeText(activity, "There's an error communicating with the server.", Toast.LENGTH_SHORT );
					toast.show();
					editor.commit();
				}
				if(!error){
					if(preferences.getString("LoginPage", "0").equals("0")){
						Intent i = new Intent(activity, LooclBuyerDealMainActivity.class);
						ComponentName cn = i.getComponent();
						// makeRestartActivityTask starts the main screen as the root of a fresh
						// task, and finish removes this screen, so back does not return to the
						// welcome screen.
						Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
						startActivity(mainIntent);
						finish();
					}
					else{
						Intent i = new Intent(activity, LooclSellerDealMainActivity.class);
						ComponentName cn = i.getComponent();
						Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
						startActivity(mainIntent);
						finish();
					}
				}
				else{
					displayDialogAgainIfFailed();
				}
			}
			else if(loginResult == 2){
				// The server's "message" field replaces the default text when the stored reply
				// parses and contains it. Otherwise the generic message is shown.
				String msg = "An error occurred during logging in. Please try again later.";
				String strResult = preferences.getString("Login_"+finalEmail+"_"+finalPsd+"_"+fbId, "");
				try {
					JSONObject resultJSONObject = new JSONObject(strResult);
					msg = resultJSONObject.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT );
				toast.show();
				// The Facebook id is dropped so that any retry starts from the dialog with cleared
				// Facebook state.
				fbId = "";
				displayDialogAgainIfFailed();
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
	
	class ForgotPasswordAsyncTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Follows the same pattern as LoginAsyncTask: the ForgotPassword result is held in
		 * loginResult and interpreted in onPostExecute. The codes are 0 for no connection, 1 or 3
		 * for accepted and 2 for refused.
		 */
		int loginResult = 0;
		
		@Override
		protected Integer doInBackground(String... arg0) {
			loginResult = looclApiConnection.ForgotPassword(finalEmail);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The forgot flag is cleared once the request finishes, whatever the outcome.
			editor.putBoolean("AnalyticsPressForgot", false);
			editor.commit();
			
			psDialog.dismiss();
			
			if(loginResult == 0){
				Toast toast = Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT );
				toast.show();
			}
			else if(loginResult == 1 || loginResult == 3){
				Toast toast = Toast.makeText(activity, "Request received. Please check your mailbox for new password.", Toast.LENGTH_SHORT );
				toast.show();
			}
			else if(loginResult == 2){
				// For code 2, a non-empty message stored under ForgotPassword is shown in place of
				// the default text. The key is then emptied so the message is not shown again
				// after a later failure.
				if(!preferences.getString("ForgotPassword", "").equals("")){
					Toast toast = Toast.makeText(activity, preferences.getString("ForgotPassword", ""), Toast.LENGTH_SHORT );
					toast.show();
				}
				else{
					Toast toast = Toast.makeText(activity, "An error occurred during sending the request. Please try again later.", Toast.LENGTH_SHORT );
					toast.show();
				}
				editor.putString("ForgotPassword", "");
				editor.commit();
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
