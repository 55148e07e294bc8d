/*
 * Runs a buyer sign-up screen with three paths: preview mode, a Facebook login, or an email form
 * in a dialog. The preview path sets a flag and restarts the app at the deal screen. The Facebook
 * and email paths first save the user's details to the default shared preferences. They then show
 * a progress dialog and start a background task that calls LooclApiConnection with no arguments.
 * The task's onPostExecute dismisses that dialog, then moves on to LooclBuyerSignUp2Activity or
 * shows an error, depending on the code it got.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.loocl.LooclApiConnection;
import com.app.loocl.LooclApplication;
import com.app.loocl.LooclBuyerDealMainActivity;
import com.app.loocl.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

public class LooclBuyerSignUpActivity extends Activity{
	/**
	 * Filled only when the email form passes both checks; the same values are then written to
	 * preferences as "username" and "psd".
	 */
	String finalEmail = "";
	String finalPsd = "";
	LooclApiConnection looclApiConnection;
	/**
	 * Static and reassigned in every onCreate; the click handlers, Facebook callbacks and both
	 * tasks all write through this one editor.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	/**
	 * Assigned right before each task is executed, because each task's onPostExecute dismisses it
	 * without a null check.
	 */
	ProgressDialog psDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_buyer_sign_up1);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		looclApiConnection = new LooclApiConnection(getApplication());
		
		TextView preview_text = (TextView) findViewById(R.id.preview_text);
		ImageView sign_up_fb = (ImageView) findViewById(R.id.sign_up_fb);
		ImageView sign_up_mail = (ImageView) findViewById(R.id.sign_up_mail);
		
		// Blanks the stored credentials and Facebook fields each time the screen is created, so
		// values from an earlier attempt do not remain in preferences.
		editor.putString("username", "");
		editor.putString("psd", "");
		editor.putString("facebook_id", "");
		editor.putString("facebook_detail", "");
		editor.commit();
		
		preview_text.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The flag is committed before the restart, so the deal screen can read it.
				editor.putBoolean("preview_mode", true);
				editor.commit();
				
				Intent i1 = new Intent(LooclBuyerSignUpActivity.this,
						LooclBuyerDealMainActivity.class);
				ComponentName cn = i1.getComponent();
				// Builds an intent that clears the current task and starts the deal activity as
				// its root; finish() then ends this screen as well.
				Intent ip = IntentCompat.makeRestartActivityTask(cn);
				startActivity(ip);
				finish();
			}
		});
		
		sign_up_fb.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// With allowLoginUI true the SDK may show its login UI; the callback can run
				// several times as the session state changes, and it only acts once the session is
				// open.
				Session.openActiveSession(LooclBuyerSignUpActivity.this, true, new StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							List<String> PERMISSIONS = Arrays.asList("email","public_profile");
							List<String> permissions = session.getPermissions();
							
							// Ask for the missing read permissions before querying the profile
							if (!looclApiConnection.isSubsetOf(PERMISSIONS, permissions)) {
								// The profile request below is sent only on a callback where both
								// "email" and "public_profile" are already granted.
								Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(LooclBuyerSignUpActivity.this, PERMISSIONS);
								session.requestNewReadPermissions(newPermissionsRequest);
							} else {
							    Request re = new Request();
							    Bundle bundle = new Bundle();
							    // Limits the "me" Graph request to these profile fields.
							    bundle.putString("fields", "name, age_range, id, first_name, timezone, email, locale, last_name, gender");
							    re.setParameters(bundle);
							    re.setSession(session);
							    re.setGraphPath("me");
							    re.setCallback(new Request.Callback() {
							        @Override
							        public void onCompleted(Response response) {
							        	System.out.println("response:" + response);
							        	// A response with no graph object is reported as a
							        	// connection error, and nothing is stored.
							        	if (response.getGraphObject() != null) {
											editor.putString("first_name", response.getGraphObject().getProperty("first_name").toString());
											editor.putString("last_name", response.getGraphObject().getProperty("last_name").toString());
											editor.putString("facebook_id", response.getGraphObject().getProperty("id").toString());
											
									        // The whole response is handed over, while the names
									        // and id are also copied into preferences above.
									        looclApiConnection.WriteFaceBookDetail(response);
									        
									        // Marks this sign-up as coming from Facebook; both
									        // failure branches of VerifyFBAsyncTask set it back to
									        // false.
									        editor.putBoolean("buyer_signup_fromFB", true);
									        editor.commit();
									        
									        // Shown before execute() so that onPostExecute always
									        // has a dialog to dismiss.
									        psDialog = ProgressDialog.show(LooclBuyerSignUpActivity.this, null, "Verifying Facebook account, please wait...");
									        new VerifyFBAsyncTask().execute();
							        	} else {
									        Toast.makeText(LooclBuyerSignUpActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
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
		
		sign_up_mail.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder editDialog = new AlertDialog.Builder(LooclBuyerSignUpActivity.this);
				editDialog.setTitle("New User");
				View child = getLayoutInflater().inflate(R.layout.dialog_loocl_seller_sign_up_new, null);
				final EditText email = (EditText) child.findViewById(R.id.email);
				final EditText psd = (EditText) child.findViewById(R.id.psd);
				final EditText first_name = (EditText) child.findViewById(R.id.first_name);
				final EditText last_name = (EditText) child.findViewById(R.id.last_name);
				editDialog.setView(child);
				
				editDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// All four fields must be non-empty; whitespace-only input passes this
						// check.
						if (email.getText().toString().equals("") || psd.getText().toString().equals("") || last_name.getText().toString().equals("") || first_name.getText().toString().equals("")) {
							// AlertDialog buttons close the dialog, so after this toast the user
							// must tap the mail icon again and re-enter everything.
							Toast.makeText(LooclBuyerSignUpActivity.this, "Please fill in all the required fields.", Toast.LENGTH_SHORT).show();
						} else {
							// Counts characters: "abc12" (5) is rejected and "abc123" (6) is
							// accepted.
							if (psd.getText().length() < 6) {
								Toast.makeText(LooclBuyerSignUpActivity.this, "Password must be at least 6 characters.", Toast.LENGTH_SHORT).show();
							} else {
								finalEmail = email.getText().toString();
								finalPsd = psd.getText().toString();
								
								// Credentials and names are committed before the task starts,
								// because VerifyEmail takes no arguments.
								editor.putString("username", finalEmail);
								editor.putString("psd", finalPsd);
								
								editor.putString("first_name", first_name.getText().toString());
								editor.putString("last_name", last_name.getText().toString());
								editor.commit();
								
								psDialog = ProgressDialog.show(LooclBuyerSignUpActivity.this, null, "Verifying email, please wait...");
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
				// Keeps the soft keyboard open while the form dialog is shown.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		
		System.gc();
	}
	
	/**
	 * Runs VerifyFB off the UI thread and keeps its code in loginResult; doInBackground returns
	 * null, so onPostExecute branches on the field, not on its parameter.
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
			
			// Code 0 shows a connection error and clears the Facebook data and flag, so a later
			// email sign-up does not carry it along.
			if (loginResult == 0) {
				Toast.makeText(LooclBuyerSignUpActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				editor.putString("first_name", "");
				editor.putString("last_name", "");
				editor.putString("facebook_id", "");
				editor.putString("facebook_detail", "");
				editor.putBoolean("buyer_signup_fromFB", false);
				editor.commit();
			} else if (loginResult == 1 || loginResult == 3) {
				// Both branches open LooclBuyerSignUp2Activity and finish, so preview_mode does
				// not change where the user goes.
				if (preferences.getBoolean("preview_mode", false) == true) {
					Intent i = new Intent(LooclBuyerSignUpActivity.this, LooclBuyerSignUp2Activity.class);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(LooclBuyerSignUpActivity.this, LooclBuyerSignUp2Activity.class);
					startActivity(i);
					finish();
				}
			} else if (loginResult == 2) {
				Toast.makeText(LooclBuyerSignUpActivity.this, "This Facebook account has been used by another user. Please use another Facebook account instead.", Toast.LENGTH_SHORT).show();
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
	 * Same pattern as VerifyFBAsyncTask, but it calls VerifyEmail with the username and password
	 * already committed.
	 */
	class VerifyEmailAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;
		
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.VerifyEmail();
			return null;
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			psDialog.dismiss();
			// On a connection error the stored username and password are left in place.
			if (loginResult == 0) {
				Toast.makeText(LooclBuyerSignUpActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			} else if (loginResult == 1 || loginResult == 3) {
				// Records that this sign-up did not come from Facebook before moving to the next
				// screen.
				editor.putBoolean("buyer_signup_fromFB", false);
				editor.commit();
				
				if (preferences.getBoolean("preview_mode", false) == true) {
					Intent i = new Intent(LooclBuyerSignUpActivity.this, LooclBuyerSignUp2Activity.class);
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(LooclBuyerSignUpActivity.this, LooclBuyerSignUp2Activity.class);
					startActivity(i);
					finish();
				}
			} else if (loginResult == 2) {
				// The message says the email already exists; the form dialog is already closed, so
				// the user must open it again.
				Toast.makeText(LooclBuyerSignUpActivity.this, "Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.", Toast.LENGTH_SHORT).show();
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
		// Passes the result of the login or permission UI to the active Facebook session, which
		// lets the StatusCallback run again.
		Session.getActiveSession().onActivityResult(LooclBuyerSignUpActivity.this, requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so LooclApplication is told each time this screen
		// gains and loses the foreground.
		LooclApplication.activityResumed();
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
}
