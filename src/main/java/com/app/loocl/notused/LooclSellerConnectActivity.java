/*
 * Runs a seller screen that links a Facebook account, lets the user skip ahead, and shows the
 * terms and conditions. A Facebook login stores the profile id and details, then VerifyFBAsyncTask
 * checks them with LooclApiConnection in the background. On success it sets buyerToSeller to false
 * and opens LooclSellerPage1Activity, just as the next icon does. This activity never finishes
 * itself, so going back returns to it.
 */
package com.app.loocl.notused;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.loocl.LooclApiConnection;
import com.app.loocl.LooclApplication;
import com.app.loocl.LooclSellerPage1Activity;
import com.app.loocl.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class LooclSellerConnectActivity extends Activity{
	LooclApiConnection looclApiConnection;
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	ProgressDialog psDialog;
	/**
	 * Loaded from the TAndC string resource in onCreate.
	 */
	String tandc = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		looclApiConnection = new LooclApiConnection(getApplication());
		tandc = getString(R.string.TAndC);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		// Clears only the Facebook id and detail on each create; names and credentials stored
		// elsewhere are left alone.
		editor.putString("facebook_id", "");
		editor.putString("facebook_detail", "");
		editor.commit();
		
		ImageView fb_icon = (ImageView) findViewById(R.id.fb_icon);
		fb_icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Same login flow as the buyer screen: the profile request runs only once the
				// session is open and both read permissions are granted.
				Session.openActiveSession(LooclSellerConnectActivity.this, true, new StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							List<String> PERMISSIONS = Arrays.asList("email","public_profile");
							List<String> permissions = session.getPermissions();
							
							// Ask for the missing read permissions before querying the profile
							if (!looclApiConnection.isSubsetOf(PERMISSIONS, permissions)) {
								Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(LooclSellerConnectActivity.this, PERMISSIONS);
								session.requestNewReadPermissions(newPermissionsRequest);
							} else {
							    Request re = new Request();
							    Bundle bundle = new Bundle();
							    bundle.putString("fields", "name, age_range, id, first_name, timezone, email, locale, last_name, gender");
							    re.setParameters(bundle);
							    re.setSession(session);
							    re.setGraphPath("me");
							    re.setCallback(new Request.Callback() {
							        @Override
							        public void onCompleted(Response response) {
							        	System.out.println("response:" + response);
							        	if (response.getGraphObject() != null) {
											// Only the id is copied into preferences here; the
											// rest of the profile goes through
											// WriteFaceBookDetail.
											editor.putString("facebook_id", response.getGraphObject().getProperty("id").toString());
											editor.commit();
											// Store Facebook detail
									        looclApiConnection.WriteFaceBookDetail(response);
									        // Verify the Facebook account with the server
									        psDialog = ProgressDialog.show(LooclSellerConnectActivity.this, null, "Verifying Facebook account, please wait...");
									        new VerifyFBAsyncTask().execute();
							        	} else {
									        Toast.makeText(LooclSellerConnectActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
							        	}
							        }
							    });
							    re.executeAsync();
							}
						}
					}
				});
			}
		});
		
		ImageView next_icon = (ImageView) findViewById(R.id.next_icon);
		next_icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Skipping Facebook and passing Facebook verification both set this flag to false
				// before opening the first seller page.
				editor.putBoolean("buyerToSeller", false);
				editor.commit();

				Intent i = new Intent(LooclSellerConnectActivity.this, LooclSellerPage1Activity.class);
				// No finish(), so this screen stays on the back stack.
				startActivity(i);
			}
		});
		
		TextView preview_text = (TextView) findViewById(R.id.preview_text);
		preview_text.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Send analytics track
				looclApiConnection.SendAnalyticsTrack("Terms and Conditions");
				
				AlertDialog.Builder editDialog = new AlertDialog.Builder(LooclSellerConnectActivity.this);
				editDialog.setTitle("Terms and Conditions");
				View child = getLayoutInflater().inflate(R.layout.dialog_loocl_terms_and_conditions, null);
				WebView web_text = (WebView) child.findViewById(R.id.text);
				// Loads the terms page bundled in the app's assets folder.
				web_text.loadUrl("file:///android_asset/terms_and_conditions.html");

				editDialog.setView(child);
		        // Set up the buttons
				editDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface arg0, int arg1) {

		            }
		        });
				
				editDialog.show();
			}
		});
		System.gc();
	}
	
	/**
	 * Calls VerifyFB in the background and keeps its code in loginResult, which onPostExecute
	 * reads after dismissing psDialog.
	 */
	class VerifyFBAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;
		
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.VerifyFB();
			
			return null;
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			psDialog.dismiss();

			// Code 0 means a connection error; the stored Facebook id and detail are cleared so
			// they are not reused.
			if (loginResult == 0) {
				Toast.makeText(LooclSellerConnectActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				editor.putString("facebook_id", "");
				editor.putString("facebook_detail", "");
				editor.commit();
			} else if (loginResult == 1 || loginResult == 3)  {
				editor.putBoolean("buyerToSeller", false);
				editor.commit();

				Intent i = new Intent(LooclSellerConnectActivity.this, LooclSellerPage1Activity.class);
				startActivity(i); 
			} else if (loginResult == 2) {
				Toast.makeText(LooclSellerConnectActivity.this, "This Facebook account has been used by another user. Please use another Facebook account instead.", Toast.LENGTH_SHORT).show();
				editor.putString("facebook_id", "");
				editor.putString("facebook_detail", "");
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needed for the Facebook login and permission screens to report back to the session
		// opened above.
		Session.getActiveSession().onActivityResult(LooclSellerConnectActivity.this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so LooclApplication is told whenever this screen
		// gains or loses the foreground.
		LooclApplication.activityResumed();
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
}
