/*
 * Drives the first sign-up screen and the chain of background calls that finish a sign-up.
 * onCreate clears any stored credentials, then each of three buttons records its path in
 * SharedPreferences ("sign_up_fb" and "LoginPage") before opening the next screen. The AsyncTask
 * classes chain together: a login attempt may lead to an email or Facebook check, which may lead
 * to registration, and each writes the server's data into preferences. They share the activity's
 * credential fields, the static preferences editor and one progress dialog, which each later task
 * dismisses. On success the app restarts its task at the buyer or seller main screen.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclSignUpNewActivity extends Activity {
	LooclApiConnection looclApiConnection;
	Activity activity;
	ProgressDialog psDialog;
	/**
	 * Static and set again on every onCreate, so the listeners and inner tasks below depend on
	 * onCreate having run before they touch preferences.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	/**
	 * These are the credentials sent to Login and also part of the key used to read its cached
	 * response; fbId is only ever reset to an empty string here.
	 */
	String finalEmail = "";
	String finalPsd = "";
	String fbId = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_sign_up_new);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		activity = this;
		// The application context is used so the preferences are the app-wide default file, shared
		// with the other screens.
		preferences = PreferenceManager.getDefaultSharedPreferences(activity
				.getApplication());
		editor = preferences.edit();

		looclApiConnection = new LooclApiConnection(this.getApplication());

		RelativeLayout sign_up_fb = (RelativeLayout) this
				.findViewById(R.id.fb_layout);
		RelativeLayout sign_up_mail = (RelativeLayout) this
				.findViewById(R.id.email_layout);
		RelativeLayout btm_layout = (RelativeLayout) this
				.findViewById(R.id.seller_layout);

		// back to normal default values.
		editor.putString("username", "");
		// Committed before any button is pressed, so a login left over from an earlier session
		// cannot carry into this sign-up.
		editor.putString("psd", "");
		editor.putString("facebook_id", "");
		editor.putString("facebook_detail", "");
		editor.putBoolean("buyerToSeller", false);
		editor.commit();

		sign_up_fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LoginAsyncTask reads this flag when the login result is 2, to choose
				// VerifyFBAsyncTask over VerifyEmailAsyncTask.
				editor.putBoolean("sign_up_fb", true);
				editor.putString("LoginPage", "0");
				editor.commit();

				// Committed separately from the flags above; the postcode screen can read this to
				// tell a sign-up apart from an opening from settings.
				editor.putBoolean("selectPostcodeComeFromSetting", false);
				editor.commit();

				Intent i = new Intent(activity,
						LooclSelectPostcodeActivity.class);
				startActivity(i);
			}
		});

		sign_up_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email and seller buttons differ only in "LoginPage" ("0" or "1"), which
				// VerifyEmailAsyncTask later uses to route to the seller setup page.
				editor.putBoolean("sign_up_fb", false);
				editor.putString("LoginPage", "0");
				editor.commit();

				Intent i = new Intent(activity, LooclSignUpNew2Activity.class);
				startActivity(i);
			}
		});

		btm_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.putBoolean("sign_up_fb", false);
				editor.putString("LoginPage", "1");
				editor.commit();

				Intent i = new Intent(activity, LooclSignUpNew2Activity.class);
				startActivity(i);
			}
		});

		System.gc();
	}

	/**
	 * Builds a dialog asking for email, password and both names, and starts the login chain only
	 * when all four are non-empty and the password has at least six characters.
	 */
	private void ShowSignUpDialog() {
		AlertDialog.Builder editDialog = new AlertDialog.Builder(activity);
		editDialog.setTitle("New User");
		View child = getLayoutInflater().inflate(
				R.layout.dialog_loocl_seller_sign_up_new, null);
		final EditText email = (EditText) child.findViewById(R.id.email);
		final EditText psd = (EditText) child.findViewById(R.id.psd);
		final EditText first_name = (EditText) child
				.findViewById(R.id.first_name);
		final EditText last_name = (EditText) child
				.findViewById(R.id.last_name);

		editDialog.setView(child);

		editDialog.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// called when save is clicked. validate and log in.
						if (!email.getText().toString().equals("")
								&& !psd.getText().toString().equals("")
								&& !last_name.getText().toString().equals("")
								&& !first_name.getText().toString().equals("")) {
							// For example, "abc12" has five characters, so only the toast is shown
							// and no request is sent; the positive button still closes the dialog,
							// so the user must reopen it.
							if (psd.getText().length() < 6) {
								Toast.makeText(activity,
										"Password must be at least 6 characters.",
										Toast.LENGTH_SHORT).show();
							} else {
								finalEmail = email.getText().toString();
								finalPsd = psd.getText().toString();

								// Names are stored before the request so later steps can read
								// them, such as the first name that RegisterAsyncTask sends with
								// its analytics event.
								editor.putString("username", finalEmail);
								editor.putString("psd", finalPsd);
								editor.putString("first_name", first_name
										.getText().toString());
								editor.putString("last_name", last_name
										.getText().toString());
								editor.commit();

								// The dialog shown here stays open across chained tasks; the task
								// that ends the chain dismisses it.
								psDialog = ProgressDialog.show(activity, null,
										"Verifying email, please wait...");
								new LoginAsyncTask().execute();
							}
						} else {
							Toast.makeText(activity,
									"Please fill in all the required fields.",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		editDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

		AlertDialog dialog = editDialog.show();
		// enter any time can show keyboard
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the Facebook SDK's active session, which needs it to finish a
		// login that a Facebook screen started.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so the application sees when this screen is in
		// the foreground.
		LooclApplication.activityResumed();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}

	/**
	 * Tries a login with the current credentials and branches on the integer result code; any
	 * value other than 0, 1, 2 or 3 leaves the dialog up and does nothing.
	 */
	class LoginAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		protected Integer doInBackground(final String... param) {
			// Runs off the UI thread; the result goes into a field, not the return value, and
			// onPostExecute reads that field back on the UI thread.
			loginResult = looclApiConnection.Login(finalEmail, finalPsd, fbId);
			return null;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			Boolean error = false;

			if (loginResult == 0) {
				psDialog.dismiss();
				fbId = "";
				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			} else if (loginResult == 1 || loginResult == 3) {
				psDialog.dismiss();
				// get return json, parse it.
				editor.putString("username", finalEmail);
				editor.putString("psd", finalPsd);
				editor.commit();

				String strResult = preferences.getString("Login_" + finalEmail
						+ "_" + finalPsd + "_" + fbId, "");
				try {
					JSONObject resultJSONObject = new JSONObject(strResult);
					editor.putString("access_token",
							resultJSONObject.getString("access_token"));
					editor.putString("favourites",
							resultJSONObject.getString("favorites"));

					editor.putString("first_name",
							resultJSONObject.getString("first_name"));
					editor.putString("last_name",
							resultJSONObject.getString("last_name"));

					if (resultJSONObject.has("session_id")) {
						editor.putString("session_id",
								resultJSONObject.getString("session_id"));
					}

					if (resultJSONObject.has("postcode")) {
						editor.putString("postcode",
								resultJSONObject.getString("postcode"));
						editor.putString("postcode_name",
								resultJSONObject.getString("postcode"));
						// The server's null comes back from getString as the text "null", so it is
						// compared as a string and replaced with empty values.
						if (resultJSONObject.getString("postcode").equals(
								"null")) {
							editor.putString("postcode", "");
							editor.putString("postcode_name", "");
						}

						if (resultJSONObject.has("location_id")) {
							if (resultJSONObject.getString("location_id")
									.equals("null")) {
								editor.putString("postcode_id", "");
							} else {
								editor.putString("postcode_id",
										resultJSONObject
												.getString("location_id"));
								// With a location the display name joins both parts, e.g.
								// location_name "Centre" and postcode "AB1" give "Centre, AB1".
								editor.putString("postcode_name",
										resultJSONObject
												.getString("location_name")
												+ ", "
												+ resultJSONObject
														.getString("postcode"));
							}
						} else {
							editor.putString("postcode_id", "");
						}
					} else {
						editor.putString("postcode", "");
						editor.putString("postcode_name", "");
					}

					editor.putString("notification_range",
							resultJSONObject.getString("notification_range"));
					editor.putString("max_notifications",
							resultJSONObject.getString("max_notifications"));

					editor.putString("username",
							resultJSONObject.getString("email"));

					// Seller fields are blanked first so that an account with no "seller" object
					// does not keep a previous seller's id or images.
					editor.putString("seller_id", "");
					editor.putString("seller_store_img", "");
					editor.putString("seller_store_logo", "");
					if (resultJSONObject.has("seller")) {
						JSONObject strResult2 = new JSONObject(
								resultJSONObject.getString("seller"));

						editor.putString("seller_id", strResult2.getString("id"));

						editor.putString("seller_store_name",
								strResult2.getString("store_name"));
						editor.putString("seller_store_number",
								strResult2.getString("phone_number"));

						editor.putString("seller_store_address",
								strResult2.getString("address"));
						JSONObject strResult3 = new JSONObject(
								strResult2.getString("location"));
						editor.putString("seller_store_lat",
								strResult3.getString("latitude"));
						editor.putString("seller_store_lon",
								strResult3.getString("longitude"));

						// Maps the server's category names to "0" to "9"; an unknown name leaves
						// the stored category unchanged.
						String category = strResult2
								.getString("products_category");
						if (category.equals("food_and_beverage")) {
							editor.putString("seller_store_category", "0");
						} else if (category.equals("health_and_beauty")) {
							editor.putString("seller_store_category", "1");
						} else if (category.equals("entertainment")) {
							editor.putString("seller_store_category", "2");
						} else if (category.equals("automotive")) {
							editor.putString("seller_store_category", "3");
						} else if (category.equals("electronics")) {
							editor.putString("seller_store_category", "4");
						} else if (category.equals("fashion")) {
							editor.putString("seller_store_category", "5");
						} else if (category.equals("home_and_garden")) {
							editor.putString("seller_store_category", "6");
						} else if (category.equals("sports")) {
							editor.putString("seller_store_category", "7");
						} else if (category.equals("toys_and_children")) {
							editor.putString("seller_store_category", "8");
						} else if (category.equals("general_department")) {
							editor.putString("seller_store_category", "9");
						}

						editor.putString("seller_storefront_img_name",
								strResult2.getString("image_storefront"));
						editor.putString("seller_img_logo",
								strResult2.getString("image_logo"));

						editor.putString("seller_all_deals",
								strResult2.getString("all_deals"));
						// A "seller" object in the response sets the routing key to the seller
						// side; its absence forces the buyer side.
						editor.putString("LoginPage", "1");
						editor.commit();
					} else {
						editor.putString("LoginPage", "0");
						editor.commit();
					}

					if (resultJSONObject.has("facebook_id")) {
						editor.putString("facebook_id",
								resultJSONObject.getString("facebook_id"));
					}

					editor.commit();
				} catch (JSONException e) {
					// Any required key missing (such as access_token, favorites or
					// notification_range) ends up here; values put before the failure are still
					// committed, but navigation is skipped.
					e.printStackTrace();
					error = true;
					Toast.makeText(activity,
							"There's an error communicating with the server.",
							Toast.LENGTH_SHORT).show();
					editor.commit();
				}

				if (!error) {
					// fly to main.
					if (preferences.getString("LoginPage", "0").equals("0")) {
						Intent i = new Intent(activity,
								LooclBuyerDealMainActivity.class);
						ComponentName cn = i.getComponent();
						// makeRestartActivityTask clears the current task, so Back from the main
						// screen does not return to sign-up.
						Intent i2 = IntentCompat.makeRestartActivityTask(cn);
						startActivity(i2);
						finish();
					} else {
						Intent i = new Intent(activity,
								LooclSellerDealMainActivity.class);
						ComponentName cn = i.getComponent();
						Intent i2 = IntentCompat.makeRestartActivityTask(cn);
						startActivity(i2);
						finish();
					}
				}
			} else if (loginResult == 2) {
				// The progress dialog is still showing here; whichever check runs next dismisses
				// it.
				if (preferences.getBoolean("sign_up_fb", false)) {
					new VerifyFBAsyncTask().execute();
				} else {
					new VerifyEmailAsyncTask().execute();
				}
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
	 * Checks the email through the API and, if that works, either sends a seller to setup or
	 * registers a buyer.
	 */
	class VerifyEmailAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		protected Integer doInBackground(final String... param) {
			loginResult = looclApiConnection.VerifyEmail();
			return null;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			psDialog.dismiss();
			if (loginResult == 0) {
				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			} else if (loginResult == 1 || loginResult == 3) {
				editor.putBoolean("buyer_signup_fromFB", false);
				editor.commit();

				// With "LoginPage" set to "1" (the seller button), registration is not run here
				// and the user goes to the seller setup page.
				if (preferences.getString("LoginPage", "0").equals("1")) {
					Intent i = new Intent(activity,
							LooclSellerPage1Activity.class);
					ComponentName cn = i.getComponent();
					Intent i2 = IntentCompat.makeRestartActivityTask(cn);
					startActivity(i2);
					finish();
				} else {
					// A new progress dialog is stored in the shared field for RegisterAsyncTask to
					// dismiss.
					psDialog = ProgressDialog.show(activity, null,
							"Signing up, please wait...");
					new RegisterAsyncTask().execute();
				}
			} else if (loginResult == 2) {
				Toast.makeText(
						activity,
						"Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.",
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

	/**
	 * Checks the Facebook account through the API; on success it goes straight to registration,
	 * otherwise it clears the stored Facebook profile.
	 */
	class VerifyFBAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		protected Integer doInBackground(final String... param) {
			loginResult = looclApiConnection.VerifyFB();
			return null;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			psDialog.dismiss();
			if (loginResult == 0) {
				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();

				// Clearing these stops a failed Facebook sign-up from leaving names or an id that
				// a later sign-up would pick up.
				editor.putString("first_name", "");
				editor.putString("last_name", "");
				editor.putString("facebook_id", "");
				editor.putString("facebook_detail", "");

				editor.putBoolean("buyer_signup_fromFB", false);
				editor.commit();
			} else if (loginResult == 1 || loginResult == 3) {
				psDialog = ProgressDialog.show(activity, null,
						"Signing up, please wait...");
				new RegisterAsyncTask().execute();
			} else if (loginResult == 2) {
				Toast.makeText(
						activity,
						"This Facebook account has been used by another user. Please use another Facebook account instead.",
						Toast.LENGTH_SHORT).show();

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
	 * Registers the user; on success it stores the access token and opens the buyer main screen,
	 * whatever "LoginPage" holds.
	 */
	class RegisterAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		protected Integer doInBackground(final String... param) {
			loginResult = looclApiConnection.Register();
			return null;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			psDialog.dismiss();
			if (loginResult == 0) {
				Toast.makeText(
						activity,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			} else if (loginResult == 1 || loginResult == 3) {
				// Logs the registration with the stored first name before the credentials are
				// saved.
				looclApiConnection.SendAnalyticsEvent(3, "Buyer Registration",
						preferences.getString("first_name", ""), -1L);

				editor.putString("username", finalEmail);
				editor.putString("psd", finalPsd);

				editor.putBoolean("shown", false);
				editor.commit();

				// The "Register" preference is parsed as JSON here, and on result 2 the same
				// preference is shown as the error text.
				String strResult = preferences.getString("Register", "");
				try {
					JSONObject resultJSONObject = new JSONObject(strResult);
					editor.putString("access_token",
							resultJSONObject.getString("access_token"));

					editor.commit();
				} catch (JSONException e) {
					// A parse failure is only logged; the user still goes on to the main screen
					// without a stored access token.
					e.printStackTrace();

					editor.commit();
				}

				// fly to main.
				Intent i = new Intent(activity, LooclBuyerDealMainActivity.class);
				ComponentName cn = i.getComponent();
				Intent i2 = IntentCompat.makeRestartActivityTask(cn);
				startActivity(i2);
				finish();
			} else if (loginResult == 2) {
				Toast.makeText(activity,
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
}
