/*
 * Lists postcodes fetched from the server, sorted by name, and stores the one the user taps in the
 * default shared preferences. If the screen was opened from settings, the pick goes to "setting_"
 * keys and the screen closes. Otherwise it goes to the main postcode keys and starts a sign-up
 * flow. The Facebook path opens a session and reads the profile. It then chains LoginAsyncTask,
 * then VerifyFBAsyncTask or VerifyEmailAsyncTask, then RegisterAsyncTask. Each step shows or
 * dismisses the shared psDialog and passes state through the shared editor, preferences and fbId.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.loocl.LooclDataStructure.PostcodeItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclSelectPostcodeActivity extends Activity {

	/**
	 * Context used for dialogs, toasts, intents and the Facebook session; set to this activity in
	 * onCreate.
	 */
	Activity activity;
	/**
	 * Static, so every instance shares one preferences object and one editor; onCreate replaces
	 * both each time the screen is created.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	ProgressDialog psDialog;
	LooclApiConnection looclApiConnection;
	/**
	 * Nothing in this class assigns finalEmail or finalPsd, so Login receives two empty strings,
	 * and the key read back after login is built from them.
	 */
	String finalEmail = "";
	String finalPsd = "";
	/**
	 * Set from the Graph "me" response before LoginAsyncTask runs, and cleared when login fails
	 * with a connection error.
	 */
	String fbId = "";
	
	ListView list;
	/**
	 * The click handler indexes this field, so it must stay in the same order as the adapter's
	 * rows; GetLocationAsyncTask replaces it and hands the new list to the adapter.
	 */
	List<PostcodeItem> postcodeItems = new ArrayList<PostcodeItem>();
	LooclPostcodeSelectListAdapter looclPostcodeSelectListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_select_location);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		activity = LooclSelectPostcodeActivity.this;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
		editor = preferences.edit();
		// Resets the flag that onResume checks, so the first resume does not immediately close
		// this screen.
		editor.putBoolean("selected_postcode", false);
		editor.commit();
		looclApiConnection = new LooclApiConnection(getApplication());
		
		RelativeLayout next_layout = (RelativeLayout)findViewById(R.id.next_layout);
		list = (ListView)findViewById(R.id.list);
		looclPostcodeSelectListAdapter = new LooclPostcodeSelectListAdapter(activity,R.layout.loocl_list_item_postcode, postcodeItems);
		list.setAdapter(looclPostcodeSelectListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set when this screen is opened from settings; the pick then fills separate
				// setting_ keys and leaves the sign-up postcode keys untouched.
				if(preferences.getBoolean("selectPostcodeComeFromSetting", false)==true)
				{
					// Display name is the item's text, a comma and the postcode, e.g. text
					// "Richmond" with postcode "3121" gives "Richmond, 3121".
					editor.putString("setting_postcode_name", postcodeItems.get(position).text+", "+postcodeItems.get(position).postcode);
					editor.putString("setting_postcode", postcodeItems.get(position).postcode);
					editor.putString("setting_postcode_id", postcodeItems.get(position).id);
					editor.commit();
					finish();
				}
				else
				{
					editor.putString("postcode", postcodeItems.get(position).postcode);
					editor.putString("postcode_name", postcodeItems.get(position).text+", "+postcodeItems.get(position).postcode);
					editor.putString("postcode_id", postcodeItems.get(position).id);
					editor.commit();
					
					// The Facebook sign-up path needs a profile first, so the postcode is stored
					// and then the Facebook session is opened; login runs only after the profile
					// arrives.
					if(preferences.getBoolean("sign_up_fb", false)==true)
					{
						// The true argument allows the login UI to appear; its result returns
						// through onActivityResult, which forwards it to the active session.
						Session.openActiveSession(activity, true, new Session.StatusCallback() {
							
							@Override
							public void call(Session session, SessionState state,Exception exception) {
								
								// The callback can fire in states other than opened; those calls
								// are ignored.
								if (session.isOpened()) {
									List<String> PERMISSIONS = Arrays.asList("email","public_profile");

									List<String> permissions = session.getPermissions();
									// If email or public_profile is not yet granted, it asks for
									// them and stops here; the profile is requested only once both
									// are granted.
									if (!looclApiConnection.isSubsetOf(PERMISSIONS, permissions)) {

										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												activity, PERMISSIONS);
										session.requestNewReadPermissions(newPermissionsRequest);
									} else {

										// Graph request for "me" limited to the listed fields; its
										// callback runs on completion of executeAsync.
										Request re = new Request();
										Bundle bundle = new Bundle();
										bundle.putString("fields",
												"name, age_range, id, first_name, timezone, email, locale, last_name, gender");
										re.setParameters(bundle);
										re.setSession(session);
										re.setGraphPath("me");
										re.setCallback(new Request.Callback() {

											public void onCompleted(Response response) {

												System.out.println("response:"
														+ response);
												// A missing graph object is reported as a connection
												// error, and no login starts.
												if (response.getGraphObject() != null) {
													
													editor.putString("first_name", response.getGraphObject().getProperty("first_name").toString());
													editor.putString("last_name", response.getGraphObject().getProperty("last_name").toString());
													editor.putString("facebook_id", response.getGraphObject().getProperty("id").toString());
													fbId = response.getGraphObject().getProperty("id").toString();
													
													looclApiConnection.WriteFaceBookDetail(response);

													// The flag is committed together with the name and
													// id before the login task reads preferences.
													editor.putBoolean("buyer_signup_fromFB", true);
													editor.commit();
													psDialog = ProgressDialog.show(activity,null, "Verifying Facebook account, please wait...");
													new LoginAsyncTask().execute();
													
												} else {

													Toast.makeText(
															activity,
															"Internet connection error. Please connect to 3G or WiFi to use this feature.",
															Toast.LENGTH_SHORT).show();

												}
											}
										});
										re.executeAsync();

									}
								}

							}
						});
					}
					else
					{
						// "0" marks a buyer (LoginAsyncTask writes "1" only when a seller object
						// comes back), so buyers register and sellers go to the seller page.
						if(preferences.getString("LoginPage", "0").equals("0"))
						{		
							psDialog = ProgressDialog.show(activity,null, "Registering, please wait...");
							new RegisterAsyncTask().execute();
						}
						else
						{
							Intent i = new Intent(activity, LooclSellerPage1Activity.class);
			                startActivity(i);
						}
					}
				}
			}
		});

		// Opens the suburb screen instead of choosing from this list.
		next_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						Intent i = new Intent(activity, LooclSuburbActivity.class);
		                startActivity(i);
	
			}
		});
		
		// Dialog stays up until GetLocationAsyncTask dismisses it in onPostExecute.
		psDialog = ProgressDialog.show(activity, null, "Fetching data, please wait...");
		new GetLocationAsyncTask().execute();
		System.gc();
		
	}
	
	/**
	 * Fetches locations off the UI thread, then reloads and sorts the list on the UI thread.
	 */
	class GetLocationAsyncTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * The result travels in this field, not in the task's return value, because doInBackground
		 * returns null; onPostExecute reads it after the background step ends.
		 */
		int loginResult = 0;
		
		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.GetLocation();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			psDialog.dismiss();

			// 0 and 2 are only logged, and the list stays as it was; 1 and 3 count as success; any
			// other value does nothing.
			if (loginResult == 0) {

				System.out.println("GetLocationAsyncTask Fail!");

			} else if (loginResult == 1 || loginResult == 3) {
				
				System.out.println("GetLocationAsyncTask Succeed!");

				postcodeItems.clear();
				postcodeItems = looclApiConnection.GetLocationDataFromLocal();
		        // Sorting is skipped for lists of zero or one item.
		        if(postcodeItems.size() > 1)
					Collections.sort(postcodeItems,new CategoryNameAToZComparator());

				// The adapter gets the new list object, since the field was just reassigned rather
				// than refilled.
				looclPostcodeSelectListAdapter.updateList(postcodeItems);
				
			} else if (loginResult == 2) {

				System.out.println("GetLocationAsyncTask Fail!");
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
	 * Orders items by text ignoring case, e.g. "apple" before "Banana" because "apple" < "banana".
	 */
	public class CategoryNameAToZComparator implements
			Comparator<PostcodeItem> {

		@Override
		public int compare(PostcodeItem arg0,
				PostcodeItem arg1) {
			return arg0.text.toLowerCase().compareTo(
					arg1.text.toLowerCase());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards login and permission dialog results to the Facebook session so its status
		// callback can run again.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}
	
	/**
	 * Logs in with the Facebook id and copies the stored login response into preferences, then
	 * routes to the buyer or seller main screen.
	 */
	class LoginAsyncTask extends AsyncTask<String, Integer, Integer> {

		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {

			// Runs on a background thread; the code is read on the UI thread in onPostExecute.
			loginResult = looclApiConnection.Login(finalEmail, finalPsd, fbId);

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);
			Boolean error = false;

			if (loginResult == 0) {

				psDialog.dismiss();

				// Clears the Facebook id so a failed attempt does not feed the next login.
				fbId = "";
				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();

			} else if (loginResult == 1 || loginResult == 3) {
				
				psDialog.dismiss();
				
				editor.putString("username", finalEmail);
				editor.putString("psd", finalPsd);
				editor.commit();

				// The response is read back under a key built from email, password and Facebook
				// id; with both strings empty and fbId "123" the key is "Login___123".
				String strResult = preferences.getString("Login_" + finalEmail + "_" + finalPsd + "_" + fbId, "");

				try {

                    // Any required field missing from this JSON throws JSONException, which skips
                    // the remaining writes and the navigation below.
                    JSONObject resultJSONObject = new JSONObject(strResult);
	                editor.putString("access_token", resultJSONObject.getString("access_token"));
	                editor.putString("favourites", resultJSONObject.getString("favorites"));
	                
	                editor.putString("first_name", resultJSONObject.getString("first_name"));
	                editor.putString("last_name", resultJSONObject.getString("last_name"));
	                // session_id is optional and left as it was when absent.
	                if(resultJSONObject.has("session_id")==true)
	                	editor.putString("session_id", resultJSONObject.getString("session_id"));
	                
	                if(resultJSONObject.has("postcode")==true)
	                {
	        			editor.putString("postcode", resultJSONObject.getString("postcode"));
	        			editor.putString("postcode_name", resultJSONObject.getString("postcode"));
	        			
	        			// The server can send the literal text "null"; it is stored as an empty
	        			// string.
	        			if(resultJSONObject.getString("postcode").equals("null"))
	        			{
	        				editor.putString("postcode", "");
        					editor.putString("postcode_name", "");
	        			}

	        			if(resultJSONObject.has("location_id")==true)
	        			{
	        				if(resultJSONObject.getString("location_id").equals("null"))
	        				{
	        					editor.putString("postcode_id", "");
	        				}
	        				else
	        				{
	        					editor.putString("postcode_id", resultJSONObject.getString("location_id"));
			        			// With a location id, the display name becomes location name, a
			        			// comma and the postcode, replacing the bare postcode written
			        			// above.
			        			editor.putString("postcode_name", resultJSONObject.getString("location_name")+", "+resultJSONObject.getString("postcode"));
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
	                
	                // Seller fields are blanked first so a buyer login does not keep a previous
	                // seller's id and images.
	                editor.putString("seller_id", "");
                	editor.putString("seller_store_img", "");
                	editor.putString("seller_store_logo", "");
		        	
	        		// A seller object marks a seller account; the nested seller and location
	        		// values arrive as JSON strings and are parsed again.
	        		if(resultJSONObject.has("seller")==true)
		        	{
	        			JSONObject sellerObject = new JSONObject(resultJSONObject.getString("seller"));
	                	editor.putString("seller_id", sellerObject.getString("id"));
	                	editor.putString("seller_store_name", sellerObject.getString("store_name"));
	                	editor.putString("seller_store_number", sellerObject.getString("phone_number"));
	                	editor.putString("seller_store_address", sellerObject.getString("address"));
	                	
	                	JSONObject locationObject = new JSONObject(sellerObject.getString("location"));
	                	editor.putString("seller_store_lat", locationObject.getString("latitude"));
		                editor.putString("seller_store_lon", locationObject.getString("longitude"));
	                	
	                	String category = sellerObject.getString("products_category");
	    				// Maps the category name to an index string "0" to "9"; an unknown name
	    				// leaves seller_store_category unchanged.
	    				if (category.equals("food_and_beverage"))
	    					editor.putString("seller_store_category", "0");
	    				else if (category.equals("health_and_beauty"))
	    					editor.putString("seller_store_category", "1");
	    				else if (category.equals("entertainment"))
	    					editor.putString("seller_store_category", "2");
	    				else if (category.equals("automotive"))
	    					editor.putString("seller_store_category", "3");
	    				else if (category.equals("electronics"))
	    					editor.putString("seller_store_category", "4");
	    				else if (category.equals("fashion"))
	    					editor.putString("seller_store_category", "5");
	    				else if (category.equals("home_and_garden"))
	    					editor.putString("seller_store_category", "6");
	    				else if (category.equals("sports"))
	    					editor.putString("seller_store_category", "7");
	    				else if (category.equals("toys_and_children"))
	    					editor.putString("seller_store_category", "8");
	    				else if (category.equals("general_department"))
	    					editor.putString("seller_store_category", "9");
	    				
	    				editor.putString("seller_storefront_img_name", sellerObject.getString("image_storefront"));
		                editor.putString("seller_img_logo", sellerObject.getString("image_logo"));
		                
		                editor.putString("seller_all_deals", sellerObject.getString("all_deals"));

	                	// Marks the account as a seller for the routing below and for later
	                	// screens.
	                	editor.putString("LoginPage", "1");
	                	editor.commit();
		        	}
		        	else
		        	{
		        		// buyer
		        		editor.putString("LoginPage", "0");
		        		editor.commit();
		        	}
		        	if(resultJSONObject.has("facebook_id")==true)
		        		editor.putString("facebook_id", resultJSONObject.getString("facebook_id"));
		        	
	                editor.commit();
				} catch (JSONException e) {

					e.printStackTrace();
					error = true;
					
					Toast.makeText(activity, "There's an error communicating with the server.", Toast.LENGTH_SHORT).show();
					
	                editor.commit();
				}
				
				// Navigation happens only if every field above parsed.
				if(error==false)
				{
					if(preferences.getString("LoginPage", "0").equals("0"))
	        		{
	        			Intent i = new Intent(activity, LooclBuyerDealMainActivity.class);
	        			ComponentName cn = i.getComponent();
        				// Starts the main screen as the root of a fresh task, so Back does not
        				// return to the sign-up screens.
        				Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
        				startActivity(restartIntent);
	         			finish();
	        		}
	        		else
	        		{
	        			Intent i = new Intent(activity, LooclSellerDealMainActivity.class);
	        			ComponentName cn = i.getComponent();
        				Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
        				startActivity(restartIntent);
	        			finish();
	        		}
				}
				
			} else if (loginResult == 2) {
				
				// Result 2 sends the flow to verification, chosen by sign-up type; psDialog stays
				// up until the verify task dismisses it.
				if(preferences.getBoolean("sign_up_fb", false)==true)
					new VerifyFBAsyncTask().execute();
				else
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
	
	/**
	 * Checks the email for an existing account; on success it either opens the seller form or
	 * registers a buyer.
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

			if (loginResult == 0) {

				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();

			} else if (loginResult == 1 || loginResult == 3) {
				
				// Clears the Facebook flag because this path is the email sign-up.
				editor.putBoolean("buyer_signup_fromFB", false);
				editor.commit();
				// A seller continues to the seller form in a fresh task; a buyer registers
				// straight away.
				if(preferences.getString("LoginPage", "0").equals("1"))
				{
					Intent i = new Intent(activity, LooclSellerPage1Activity.class);
        			ComponentName cn = i.getComponent();
        			Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
        			startActivity(restartIntent);
        			finish();
				}
				else
				{
					psDialog = ProgressDialog.show(activity,null, "Signing up, please wait...");
					new RegisterAsyncTask().execute();
				}
				
				
			} else if (loginResult == 2) {
				
				// Result 2 means the email is already registered; no registration follows.
				Toast.makeText(activity, "Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.", Toast.LENGTH_SHORT).show();
				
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
	 * Checks whether the Facebook account is already linked; only a free account proceeds to
	 * registration.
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

			if (loginResult == 0) {

				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
				// On failure, the profile fields written from the Graph response are cleared so a
				// later sign-up does not reuse them.
				editor.putString("first_name", "");
				editor.putString("last_name", "");
				editor.putString("facebook_id", "");
				editor.putString("facebook_detail", "");
				editor.putBoolean("buyer_signup_fromFB", false);
				editor.commit();

			} else if (loginResult == 1 || loginResult == 3) {
				
				// A new dialog replaces the one just dismissed; RegisterAsyncTask dismisses it.
				psDialog = ProgressDialog.show(activity,null, "Signing up, please wait...");
				new RegisterAsyncTask().execute();
				
			} else if (loginResult == 2) {
				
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
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Registers a buyer, saves the access token, and restarts the task at the buyer main screen.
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

			if (loginResult == 0) {

				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();

			} else if (loginResult == 1 || loginResult == 3) {

				// Sends an analytics event naming the registration with the stored first name.
				looclApiConnection.SendAnalyticsEvent(3, "Buyer Registration", preferences.getString("first_name", ""), -1L);

				// Reset after registration so whatever reads "shown" treats the new account as not
				// yet shown.
				editor.putBoolean("shown", false);
				editor.commit();

				// On success this preference holds the JSON response; on failure its raw text is
				// shown to the user below.
				String strResult = preferences.getString("Register", "");

				try {

                    JSONObject resultJSONObject = new JSONObject(strResult);
	                editor.putString("access_token", resultJSONObject.getString("access_token"));
	                editor.commit();
	                
				} catch (JSONException e) {

					// A parse failure is only logged, and the user still moves on to the main
					// screen.
					e.printStackTrace();
	                editor.commit();
				}

        		Intent i = new Intent(activity, LooclBuyerDealMainActivity.class);
        		ComponentName cn = i.getComponent();
    			Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
    			startActivity(restartIntent);
        		finish();

			} else if (loginResult == 2) {

				// Result 2 shows the server's stored registration text as the message.
				Toast.makeText(
						activity,
						preferences.getString("Register", ""),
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

	@Override
	protected void onResume() {
		
		super.onResume();
		// Tells the application that an activity is in the foreground; onPause reports the
		// matching pause.
		LooclApplication.activityResumed();

		System.gc();
		
		// Another screen sets this flag after a postcode has been chosen elsewhere; the flag is
		// reset before this screen closes, so it acts only once.
		if(preferences.getBoolean("selected_postcode", false)==true)
		{
			editor.putBoolean("selected_postcode", false);
			editor.commit();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		LooclApplication.activityPaused();
	}
}
