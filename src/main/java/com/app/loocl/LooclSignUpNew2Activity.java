/*
 * Collects email, confirmation, password and name for a new account, saves them to preferences and
 * first tries to log in with them. If the login succeeds, the server profile is copied into
 * preferences and the task restarts at the buyer, seller or seller setup screen. Result 2 instead
 * runs an email check, and if the address is free the flow moves on to postcode selection. Each
 * step runs in an AsyncTask whose onPostExecute, on the main thread, dismisses the shared progress
 * dialog and picks the next screen. The LoginPage preference decides both the intro text and the
 * screen reached after login.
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
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclSignUpNew2Activity extends Activity {
	Activity activity;
	
	/**
	 * Static, so these are shared by every instance and reassigned in each onCreate.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	ProgressDialog psDialog;
	
	LooclApiConnection looclApiConnection;
	
	String finalEmail = "";
	String finalPsd = "";
	String fbId = "";
	/**
	 * Starts true and is cleared in onCreate when LoginPage is "0"; after login it decides whether
	 * an account with no seller data goes to seller setup.
	 */
	boolean tryingToBeSeller = true;
	boolean isChecked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_sign_up_new2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity = this;		
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
		editor = preferences.edit();
		
		looclApiConnection = new LooclApiConnection(getApplication());
		
		TextView des = (TextView) findViewById(R.id.des);
		final EditText email = (EditText) findViewById(R.id.email);
		final EditText confirm_email = (EditText) findViewById(R.id.confirm_email);
		final EditText password = (EditText) findViewById(R.id.password);
		final ImageView display_check = (ImageView) findViewById(R.id.display_check);
		final EditText first_name = (EditText) findViewById(R.id.first_name);
		final EditText last_name = (EditText) findViewById(R.id.last_name);
		RelativeLayout next_layout = (RelativeLayout) findViewById(R.id.next_layout);
		
		if (preferences.getString("LoginPage", "0").equals("0")){
			tryingToBeSeller = false;
		}else{
			des.setText("Let's set you up as a person before we set you up as a business.");
		}
		
		display_check.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Switches between a visible-password and a masked input type, and the tick icon
				// follows the state.
				isChecked = (!isChecked);
				
				if (isChecked){
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					display_check.setImageResource(R.drawable.icon_ticked);
				}else{
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					display_check.setImageResource(R.drawable.icon_unticked);
				}
			}
		});
		
		next_layout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {				
				// Checks run in order: any empty field, then password length, then the email
				// match; only the first failing rule shows a toast.
				if ((email.getText().toString().equals("")) ||
					(confirm_email.getText().toString().equals("")) ||
					(password.getText().toString().equals("")) ||
					(last_name.getText().toString().equals("")) ||
					(first_name.getText().toString().equals(""))){
					Toast.makeText(activity,
							"Please fill in all the required fields.",
							Toast.LENGTH_SHORT).show();
				}else{
					// Example: "abc12" has 5 characters and is rejected; "abc123" passes.
					if (password.getText().length() < 6){
						Toast.makeText(activity,
								"Password must be at least 6 characters.",
								Toast.LENGTH_SHORT).show();
					}else{
						// The address must equal its confirmation exactly and contain "@"; no
						// other format check is made.
						if ((email.getText().toString().equals(confirm_email.getText().toString()))
								&& email.getText().toString().contains("@")){
							finalEmail = email.getText().toString();
							finalPsd = password.getText().toString();
							editor.putString("username", finalEmail);
							editor.putString("psd", finalPsd);
							editor.putString("first_name", first_name.getText().toString());
							editor.putString("last_name", last_name.getText().toString());
							editor.putBoolean("selectPostcodeComeFromSetting", false);
							editor.commit();
							// The dialog stays up until LoginAsyncTask dismisses it, or, on result
							// 2, until VerifyEmailAsyncTask does.
							psDialog = ProgressDialog.show(activity, null,
									"Verifying email, please wait...");
							new LoginAsyncTask().execute();
						}else{
							Toast.makeText(activity, "Please confirm your email address.",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		System.gc();
	}
	
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to LooclApplication, whose isActivityVisible value LooclService
		// polls to open and close sessions.
		LooclApplication.activityResumed();
		System.gc();
	}

	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
	
	class LoginAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		
		@Override
		protected Integer doInBackground(String... param) {
			// fbId is empty for this form, so the login uses only email and password.
			loginResult = looclApiConnection.Login(finalEmail, finalPsd, fbId);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Boolean error = false;
			
			// Result 0 is handled as a connection failure.
			if (loginResult == 0){
				psDialog.dismiss();
				
				fbId = "";
				
				Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			}else if ((loginResult == 1) ||
					(loginResult == 3)){
				
				boolean noSeller = false;
				psDialog.dismiss();
				editor.putString("username", finalEmail);
				editor.putString("psd", finalPsd);
				editor.commit();
				
				String strResult = preferences.getString("Login_"+finalEmail+"_"+finalPsd+"_"+fbId, "");
				
				try{
					JSONObject JObject = new JSONObject(strResult);
					
					// getString throws JSONException for any absent field, so each field read
					// without a has() check must be present, or the rest of the block is skipped.
					editor.putString("access_token", JObject.getString("access_token"));
					editor.putString("favourites", JObject.getString("favorites"));
					editor.putString("first_name", JObject.getString("first_name"));
					editor.putString("last_name", JObject.getString("last_name"));
					
					if (JObject.has("session_id")){
						editor.putString("session_id", JObject.getString("session_id"));
					}
					
					if (JObject.has("postcode")){
						editor.putString("postcode", JObject.getString("postcode"));
						editor.putString("postcode_name", JObject.getString("postcode"));
						// A JSON null arrives here as the text "null", so it is stored as an empty
						// postcode and name.
						if (JObject.getString("postcode").equals("null")){
							editor.putString("postcode", "");
							editor.putString("postcode_name", "");
						}
						if (JObject.has("location_id")){
							//A missing location comes as the string "null"
							if (JObject.getString("location_id").equals("null")){
								editor.putString("postcode_id", "");
							}else{
								// Example: location_id 12, location_name Centre and postcode AB1
								// give postcode_id "12" and postcode_name "Centre, AB1".
								editor.putString("postcode_id", JObject.getString("location_id"));
								editor.putString("postcode_name", JObject.getString("location_name")+", "+JObject.getString("postcode"));
							}
						}else{
							editor.putString("postcode_id", "");
						}
					}else{
						editor.putString("postcode", "");
						editor.putString("postcode_name", "");
					}
					
					editor.putString("notification_range", JObject.getString("notification_range"));
					editor.putString("max_notifications", JObject.getString("max_notifications"));
					editor.putString("username", JObject.getString("email"));
					// These three seller fields are blanked first, so an account without seller
					// data keeps none from an earlier seller login; the seller block refills them.
					editor.putString("seller_id", "");
					editor.putString("seller_store_img", "");
					editor.putString("seller_store_logo", "");
					
					if (JObject.has("seller")){
						JSONObject JObject1 = new JSONObject(JObject.getString("seller"));
						editor.putString("seller_id", JObject1.getString("id"));
						editor.putString("seller_store_name", JObject1.getString("store_name"));
						editor.putString("seller_store_number", JObject1.getString("phone_number"));
						editor.putString("seller_store_address", JObject1.getString("address"));
						
						JSONObject JObject2 = new JSONObject(JObject1.getString("location"));
						editor.putString("seller_store_lat", JObject2.getString("latitude"));
						editor.putString("seller_store_lon", JObject2.getString("longitude"));
						
						String category = JObject1.getString("products_category");
						// Categories map to the indexes "0" to "9"; an unlisted category writes
						// nothing and leaves any earlier seller_store_category value.
						if (category.equals("food_and_beverage")){
							editor.putString("seller_store_category", "0");
						}else if (category.equals("health_and_beauty")){
							editor.putString("seller_store_category", "1");
						}else if (category.equals("entertainment")){
							editor.putString("seller_store_category", "2");
						}else if (category.equals("automotive")){
							editor.putString("seller_store_category", "3");
						}else if (category.equals("electronics")){
							editor.putString("seller_store_category", "4");
						}else if (category.equals("fashion")){
							editor.putString("seller_store_category", "5");
						}else if (category.equals("home_and_garden")){
							editor.putString("seller_store_category", "6");
						}else if (category.equals("sports")){
							editor.putString("seller_store_category", "7");
						}else if (category.equals("toys_and_children")){
							editor.putString("seller_store_category", "8");
						}else if (category.equals("general_department")){
							editor.putString("seller_store_category", "9");
						}
						
						editor.putString("seller_storefront_img_name", JObject1.getString("image_storefront"));
						editor.putString("seller_img_logo", JObject1.getString("image_logo"));
						editor.putString("seller_all_deals", JObject1.getString("all_deals"));
						
						// LoginPage "1" marks a seller account and sends the user to the seller
						// main screen below.
						editor.putString("LoginPage", "1");
						editor.commit();
					}else{
						noSeller = true;
						editor.putString("LoginPage", "0");
						editor.commit();
					}
					
					if (JObject.has("facebook_id")){
						editor.putString("facebook_id", JObject.getString("facebook_id"));
					}
					
					editor.commit();
				}catch (JSONException e){
					e.printStackTrace();
					// error blocks all navigation below; the commit still saves whatever was put
					// before the exception.
					error = true;
					
					Toast.makeText(activity, "There's an error communicating with the server.",
							Toast.LENGTH_SHORT).show();
					
					editor.commit();
				}
				
				if (!error){					
					// LoginPage "1" leads to the seller main screen. With "0", an account with no
					// seller data that came from the seller path goes to seller setup, and every
					// other account goes to the buyer main screen.
					if (preferences.getString("LoginPage", "0").equals("0")){
						if (noSeller && tryingToBeSeller){
							editor.putBoolean("buyerToSeller", true);
							editor.commit();
							Intent intent = new Intent(activity, LooclSellerPage1Activity.class);
							ComponentName cn = intent.getComponent();
							// makeRestartActivityTask starts the target as the root of a new,
							// cleared task, so Back cannot return to the sign-up screens.
							Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
							startActivity(mainIntent);
							finish();
						}else{
							Intent intent = new Intent(activity, LooclBuyerDealMainActivity.class);
							ComponentName cn = intent.getComponent();
							Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
							startActivity(mainIntent);
							finish();
						}					
					}else{
						Intent intent = new Intent(activity, LooclSellerDealMainActivity.class);
						ComponentName cn = intent.getComponent();
						Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
						startActivity(mainIntent);
						finish();
					}
				}				
			}else if (loginResult == 2){				
				// The progress dialog is left showing here; VerifyEmailAsyncTask dismisses it.
				new VerifyEmailAsyncTask().execute();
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
	
	class VerifyEmailAsyncTask extends AsyncTask<String, Integer, Integer>{
		int loginResult = 0;
		
		@Override
		protected Integer doInBackground(String... param) {
			//	1. Success
			//  2. Email is already exist
			loginResult = looclApiConnection.VerifyEmail();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog was left open by LoginAsyncTask on result 2 and is closed here whatever
			// the result.
			psDialog.dismiss();
			
			if (loginResult == 0){				
				Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			}else if ((loginResult == 1) ||
					(loginResult == 3)){

				// Marks this as an email sign-up rather than a Facebook one before moving on.
				editor.putBoolean("buyer_signup_fromFB", false);
				editor.commit();
				
				Intent intent = new Intent(activity, LooclSelectPostcodeActivity.class);
				// This activity is not finished, so Back from postcode selection returns to the
				// filled-in form.
				startActivity(intent);				
			}else if (loginResult == 2){
				Toast.makeText(activity, "Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.",
						Toast.LENGTH_SHORT).show();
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
