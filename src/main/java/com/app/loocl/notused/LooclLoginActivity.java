/*
 * Runs the login and sign-up screen, whose behaviour follows the "LoginPage" preference: "0" gives
 * the buyer flow (preview link, buyer sign-up, Facebook login) and any other value gives the
 * seller flow, where only "1" hides the Facebook button. Dialogs collect input into shared fields
 * (finalEmail, finalPsd, fbId) and then start one of three AsyncTasks, each calling
 * LooclApiConnection off the main thread. Each task stores an integer code: 0 means a connection
 * error, 1 or 3 success, 2 a server-side refusal. The handling in onPostExecute reads any server
 * reply back from SharedPreferences. A successful login copies the reply's fields into preferences
 * and restarts the task stack on the screen that fits the mode.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.loocl.LooclApiConnection;
import com.app.loocl.LooclApplication;
import com.app.loocl.LooclBuyerDealMainActivity;
import com.app.loocl.LooclBuyerListDetailActivity;
import com.app.loocl.LooclBuyerStoreMainActivity;
import com.app.loocl.LooclSellerDealMainActivity;
import com.app.loocl.LooclSettingActivity;
import com.app.loocl.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LooclLoginActivity extends Activity {

    /**
     * One progress dialog is shared by every task. It is always shown just before execute() and
     * dismissed first thing in onPostExecute, so a task started without showing it would fail on
     * dismiss().
     */
    ProgressDialog psDialog;
    /**
     * Last email typed or sent for a password reset. The login task sends it, it pre-fills the
     * login dialog, and it forms part of the preference key the login reply is read from.
     */
    String finalEmail = "";
    String finalPsd = "";
	/**
	 * Empty for password logins. The Facebook callback fills it, and it is cleared after a failed
	 * login so that a later password attempt sends, and builds its reply key, without the old id.
	 */
	String fbId = "";
	/**
	 * Static and reassigned in every onCreate, so every task and listener in this class writes
	 * through the same editor; commit() writes synchronously.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
        looclApiConnection = new LooclApiConnection(getApplication());

        ImageView sign_in_img = (ImageView)findViewById(R.id.sign_in_img);
        ImageView sign_up_img = (ImageView)findViewById(R.id.sign_up_img);
        LinearLayout preview_text_layout = (LinearLayout)findViewById(R.id.preview_text_layout);
        // A missing key reads as "0", so a fresh install shows the buyer preview link.
        if(preferences.getString("LoginPage", "0").equals("0")) {
            preview_text_layout.setVisibility(View.VISIBLE);
        } else {
            preview_text_layout.setVisibility(View.INVISIBLE);
        }

        preview_text_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // The flag is committed before leaving so that a later successful login can see it
                // and route back to the page stored in "preview_mode_next_page".
                editor.putBoolean("preview_mode", true);
                editor.commit();
                Intent i = new Intent(LooclLoginActivity.this, LooclBuyerDealMainActivity.class);
                ComponentName cn = i.getComponent();
                // makeRestartActivityTask clears the current task, so Back from the deal screen
                // does not return here.
                Intent i2 = IntentCompat.makeRestartActivityTask(cn);
                startActivity(i2);
        		finish();
			}
		});

        sign_in_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                ShowLoginDialog();
			}
		});
        sign_up_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // In buyer mode sign-up is a separate activity; any other mode signs up in an
                // inline dialog.
                if(preferences.getString("LoginPage", "0").equals("0")) {
                    Intent i = new Intent(LooclLoginActivity.this, LooclBuyerSignUpActivity.class);
                    startActivity(i);
                } else {
                    AlertDialog.Builder editDialog = new AlertDialog.Builder(LooclLoginActivity.this);
                    editDialog.setTitle("New User");
                    View child = getLayoutInflater().inflate(R.layout.dialog_loocl_seller_sign_up_new, null);

                    final EditText email = (EditText) child.findViewById(R.id.email);
                    final EditText psd = (EditText) child.findViewById(R.id.psd);
                    final EditText first_name = (EditText) child.findViewById(R.id.first_name);
                    final EditText last_name = (EditText) child.findViewById(R.id.last_name);

                    editDialog.setView(child);
                    editDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // AlertDialog closes after a button listener returns, so returning on
                            // a failed check closes the form and the user must reopen it; the
                            // typed values are lost.
                            if (email.getText().toString().equals("") || psd.getText().toString().equals("") || first_name.getText().toString().equals("") || last_name.getText().toString().equals("")) {
                                Toast.makeText(LooclLoginActivity.this, "Please fill in all the required fields.", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // Length is counted on the raw text, spaces included; "abc12" (5
                                // characters) is refused and "abc123" passes.
                                if (psd.getText().length() < 6) {
                                    Toast.makeText(LooclLoginActivity.this, "Password must be at least 6 characters.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                finalEmail = email.getText().toString();
                                finalPsd = psd.getText().toString();
                                // VerifyEmail is called without arguments, so the new user's
                                // details are committed here, before the task starts.
                                // buyerToSeller is reset to false at the same time.
                                editor.putString("username", finalEmail);
                                editor.putString("psd", finalPsd);
                                editor.putString("first_name", first_name.getText().toString());
                                editor.putString("last_name", last_name.getText().toString());
                                editor.putBoolean("buyerToSeller", false);
                                editor.commit();
                                psDialog = ProgressDialog.show(LooclLoginActivity.this, null, "Verifying email, please wait...");
                                new VerifyEmailAsyncTask().execute();
                            }
                        }
                    });
                    editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    AlertDialog dialog = editDialog.show();
                    // Forces the soft keyboard open as the dialog appears so the first field can
                    // be typed into at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
			}
		});
		System.gc();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Builds the existing-user dialog. Sign-in opens it, and the login task reopens it after a
	 * failure so the user can retry with the fields pre-filled from finalEmail and finalPsd.
	 */
	public void ShowLoginDialog() {
		AlertDialog.Builder editDialog = new AlertDialog.Builder(this);
		editDialog.setTitle("Existing User");
		View child = getLayoutInflater().inflate(R.layout.dialog_loocl_buyer_log_in, null);

		final EditText email = (EditText)child.findViewById(R.id.email);
		final EditText psd = (EditText)child.findViewById(R.id.psd);
        TextView forgot_psd_text = (TextView)child.findViewById(R.id.forgot_psd_text);
        ImageView login_with_fb = (ImageView)child.findViewById(R.id.login_with_fb);

		email.setText(finalEmail);
		psd.setText(finalPsd);

        // Only "1" hides Facebook login; any other value, the default "0" included, keeps it
        // visible.
        if(preferences.getString("LoginPage", "0").equals("1")) {
            login_with_fb.setVisibility(View.GONE);
        }

        login_with_fb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true lets the SDK show its login UI. The callback runs on session state
                // changes, and nothing below happens until the session reports it is open.
                Session.openActiveSession(LooclLoginActivity.this, true, new StatusCallback() {
                    @Override
                    public void call(final Session session, SessionState state, Exception exception) {
                        if (session.isOpened()) {
                            List<String> PERMISSIONS = Arrays.asList("email", "public_profile");
                            List<String> permissions = session.getPermissions();
                            // When isSubsetOf(PERMISSIONS, permissions) is false, email and
                            // public_profile are requested and this pass stops. The request brings
                            // a later state change, which re-enters this callback and checks
                            // again.
                            if (!looclApiConnection.isSubsetOf(PERMISSIONS, permissions)) {
                                NewPermissionsRequest newPermissionsRequest = new NewPermissionsRequest(LooclLoginActivity.this, PERMISSIONS);
                                session.requestNewReadPermissions(newPermissionsRequest);
                                return;
                            }
                            Request re = new Request();
                            Bundle bundle = new Bundle();
                            // Asks the Graph "me" node for these profile fields in one request;
                            // the whole Response is passed to WriteFaceBookDetail.
                            bundle.putString("fields", "name, age_range, id, first_name, timezone, email, locale, last_name, gender");
                            re.setParameters(bundle);
                            re.setSession(session);
                            re.setGraphPath("me");
                            re.setCallback(new Request.Callback() {
                                @Override
                                public void onCompleted(Response response) {
                                    System.out.println("response:" + response);
                                    // No graph object is treated as a connection failure; nothing
                                    // is stored and no login is tried.
                                    if (response.getGraphObject() != null) {
                                        // The id goes both to preferences and to fbId. finalEmail
                                        // and finalPsd keep whatever was last typed, possibly
                                        // empty, and the login task sends them along with the id.
                                        editor.putString("facebook_id", response.getGraphObject().getProperty("id").toString());
                                        editor.commit();
                                        fbId = response.getGraphObject().getProperty("id").toString();
                                        looclApiConnection.WriteFaceBookDetail(response);
                                        psDialog = ProgressDialog.show(LooclLoginActivity.this, null, "Logging in, please wait...");
                                        new LoginAsyncTask().execute();
                                    } else {
                                        Toast.makeText(LooclLoginActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            re.executeAsync();
                        }
                    }
                });
            }
        });

        // Opens a second dialog on top of the login dialog to request a password reset for one
        // email.
        forgot_psd_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder editDialog = new AlertDialog.Builder(LooclLoginActivity.this);
                editDialog.setTitle("Forgot Password");
                View child = getLayoutInflater().inflate(R.layout.dialog_loocl_forgot_psd, null);

                final EditText email = (EditText)child.findViewById(R.id.email);

                editDialog.setView(child);
                editDialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Validation only checks for a non-empty value containing "@"; "a@" passes
                        // and "user.example" is refused.
                        if (email.getText().toString().equals("")) {
                            Toast.makeText(LooclLoginActivity.this, "Please fill in the email field.", Toast.LENGTH_SHORT).show();
                            return;
                        } else if(!email.getText().toString().contains("@")) {
                            Toast.makeText(LooclLoginActivity.this, "Please fill in a valid email address.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Overwriting finalEmail also changes what the login dialog is pre-filled
                        // with when it is next built.
                        finalEmail = email.getText().toString();
                        psDialog = ProgressDialog.show(LooclLoginActivity.this, "Message", "Sending request, please wait...");
                        new ForgotPasswordAsyncTask().execute();
                    }
                });
                editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                AlertDialog dialog = editDialog.show();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

		editDialog.setView(child);
		editDialog.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Both fields must be non-empty; unlike sign-up, no minimum password length is
				// checked here.
				if(email.getText().toString().equals("") || psd.getText().toString().equals("")) {
					Toast.makeText(LooclLoginActivity.this, "Please fill in all the required fields.", Toast.LENGTH_SHORT).show();
					return;
				} else {
					finalEmail = email.getText().toString();
					finalPsd = psd.getText().toString();
					psDialog = ProgressDialog.show(LooclLoginActivity.this, null, "Logging in, please wait...");
					new LoginAsyncTask().execute();
				}
		    }
		});
		editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		AlertDialog dialog = editDialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Sends a password-reset request for finalEmail. doInBackground returns null, so the outcome
	 * travels in the loginResult field and onPostExecute ignores its argument.
	 */
	class ForgotPasswordAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.ForgotPassword(finalEmail);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			psDialog.dismiss();
			// Codes other than 0 to 3 only dismiss the progress dialog and show nothing.
			if(loginResult == 0) {
				Toast.makeText(LooclLoginActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			} else if(loginResult == 1 || loginResult == 3) {
				Toast.makeText(LooclLoginActivity.this, "Request received. Please check your mailbox for new password.", Toast.LENGTH_SHORT).show();
			} else if(loginResult == 2) {
				// For code 2 the server's message is read from the "ForgotPassword" preference. It
				// is cleared afterwards so a stale message is never shown for a later request.
				if(!preferences.getString("ForgotPassword", "").equals("")) {
					Toast.makeText(LooclLoginActivity.this, preferences.getString("ForgotPassword", ""), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LooclLoginActivity.this, "An error occurred during sending the request. Please try again later.", Toast.LENGTH_SHORT).show();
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

	/**
	 * Logs in with finalEmail, finalPsd and fbId, then turns the server reply kept in preferences
	 * into stored account settings and routes to the next screen. The codes are the same as for
	 * the reset task.
	 */
	class LoginAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.Login(finalEmail, finalPsd, fbId);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			psDialog.dismiss();
			Boolean error = false;
			// Code 0 drops the Facebook id and reopens the login dialog for another try.
			if(loginResult == 0) {
				fbId = "";
				Toast.makeText(LooclLoginActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				ShowLoginDialog();
			} else if(loginResult == 1 || loginResult == 3) {
				// The typed credentials are committed first; "username" is overwritten below with
				// the email the server returns.
				editor.putString("username", finalEmail);
				editor.putString("psd", finalPsd);
				editor.commit();

				String strResult = preferences.getString("Login_" + finalEmail + "_" + finalPsd + "_" + fbId, "");
				JSONObject resultJSONObject, jsonObject2;
				try {
					// getString throws if access_token, favorites, first_name, last_name,
					// notification_range, max_notifications or email is absent. The catch then
					// reports a server error and blocks navigation. The server's "favorites" is
					// stored under "favourites".
					resultJSONObject = new JSONObject(strResult);
					editor.putString("access_token", resultJSONObject.getString("access_token"));
					editor.putString("favourites", resultJSONObject.getString("favorites"));
					editor.putString("first_name", resultJSONObject.getString("first_name"));
					editor.putString("last_name", resultJSONObject.getString("last_name"));
                    if(resultJSONObject.has("session_id")) {
                        editor.putString("session_id", resultJSONObject.getString("session_id"));
                    }

                    // org.json's getString returns the text "null" for a JSON null, hence the
                    // string comparisons. With location_name "Central", location_id "7" and
                    // postcode "1234", postcode_name becomes "Central, 1234" and postcode_id "7".
                    if(resultJSONObject.has("postcode")) {
                        editor.putString("postcode", resultJSONObject.getString("postcode"));
                        editor.putString("postcode_name", resultJSONObject.getString("postcode"));
                        if(resultJSONObject.getString("postcode").equals("null")) {
                            editor.putString("postcode", "");
                            editor.putString("postcode_name", "");
                        }
                        if(resultJSONObject.has("location_id")) {
                            if(resultJSONObject.getString("location_id").equals("null")) {
                                editor.putString("postcode_id", "");
                            } else {
                                editor.putString("postcode_id", resultJSONObject.getString("location_id"));
                                editor.putString("postcode_name", resultJSONObject.getString("location_name") + ", " + resultJSONObject.getString("postcode"));
                            }
                        } else {
                            editor.putString("postcode_id", "");
                        }
                    } else {
                        editor.putString("postcode", "");
                        editor.putString("postcode_name", "");
                    }

					editor.putString("notification_range", resultJSONObject.getString("notification_range"));
					editor.putString("max_notifications", resultJSONObject.getString("max_notifications"));

					// For a Facebook login this replaces the empty or stale typed email with the
					// account's real one.
					editor.putString("username", resultJSONObject.getString("email"));

					// Seller keys are blanked first so that an account without a seller object
					// does not keep an earlier seller's id and images.
					editor.putString("seller_id", "");
					editor.putString("seller_store_img", "");
					editor.putString("seller_store_logo", "");
					if(resultJSONObject.has("seller")) {
						// The seller entry and its nested location are parsed from their string
						// forms. Any missing key among id, store_name, phone_number, address,
						// latitude, longitude, products_category and the image fields ends in the
						// catch block.
						jsonObject2 = new JSONObject(resultJSONObject.getString("seller"));

						editor.putString("seller_id", jsonObject2.getString("id"));

						editor.putString("seller_store_name", jsonObject2.getString("store_name"));
						editor.putString("seller_store_number", jsonObject2.getString("phone_number"));
						editor.putString("seller_store_address", jsonObject2.getString("address"));

						JSONObject locationObject = new JSONObject(jsonObject2.getString("location"));
						editor.putString("seller_store_lat", locationObject.getString("latitude"));
						editor.putString("seller_store_lon", locationObject.getString("longitude"));

						// Category names map to the index strings "0" to "9"; for example
						// "fashion" stores "5". A name not listed leaves any earlier
						// seller_store_category value unchanged.
						String category = jsonObject2.getString("products_category");
						if(category.equals("food_and_beverage")) {
							editor.putString("seller_store_category", "0");
						} else if(category.equals("health_and_beauty")) {
							editor.putString("seller_store_category", "1");
						} else if(category.equals("entertainment")) {
							editor.putString("seller_store_category", "2");
						} else if(category.equals("automotive")) {
							editor.putString("seller_store_category", "3");
						} else if(category.equals("electronics")) {
							editor.putString("seller_store_category", "4");
						} else if(category.equals("fashion")) {
							editor.putString("seller_store_category", "5");
						} else if(category.equals("home_and_garden")) {
							editor.putString("seller_store_category", "6");
						} else if(category.equals("sports")) {
							editor.putString("seller_store_category", "7");
						} else if(category.equals("toys_and_children")) {
							editor.putString("seller_store_category", "8");
						} else if(category.equals("general_department")) {
							editor.putString("seller_store_category", "9");
						}

						editor.putString("seller_storefront_img_name", jsonObject2.getString("image_storefront"));
						editor.putString("seller_img_logo", jsonObject2.getString("image_logo"));
						editor.putString("seller_all_deals", jsonObject2.getString("all_deals"));
						editor.commit();
					} else {
						// Logging in on the seller screen needs a seller object; without one,
						// navigation is blocked and the user stays here.
						if(preferences.getString("LoginPage", "0").equals("1")) {
							Toast.makeText(LooclLoginActivity.this, "This account is not registered as a seller. Please log in as a buyer.", Toast.LENGTH_SHORT).show();
							error = true;
						}
					}

					if(resultJSONObject.has("facebook_id")) {
						editor.putString("facebook_id", resultJSONObject.getString("facebook_id"));
					}

					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					error = true;
					Toast.makeText(LooclLoginActivity.this, "There's an error communicating with the server.", Toast.LENGTH_SHORT).show();
					editor.commit();
				}

				// Buyer mode with no error. An active preview flag is cleared and the user goes
				// back to the chosen preview page, otherwise to the deal main screen.
				if(!error && preferences.getString("LoginPage", "0").equals("0")) {
					if(preferences.getBoolean("preview_mode", false)) {
						looclApiConnection.SendAnalyticsEvent(3,"User Preview", "", -1L);
						editor.putBoolean("preview_mode", false);
						editor.commit();
						// "1" (the default) and "2" restart the task on the store or settings
						// screen. "3" opens the list detail on top without clearing the task. Any
						// other value just finishes this screen.
						if(preferences.getString("preview_mode_next_page", "1").equals("1")) {
							Intent intent = new Intent(LooclLoginActivity.this, LooclBuyerStoreMainActivity.class);
							Intent i2 = IntentCompat.makeRestartActivityTask(intent.getComponent());
							startActivity(i2);
						} else if(preferences.getString("preview_mode_next_page", "1").equals("2")) {
							Intent intent = new Intent(LooclLoginActivity.this, LooclSettingActivity.class);
							Intent i2 = IntentCompat.makeRestartActivityTask(intent.getComponent());
							startActivity(i2);
						} else if(preferences.getString("preview_mode_next_page", "1").equals("3")) {
							Intent i = new Intent(LooclLoginActivity.this, LooclBuyerListDetailActivity.class);
							startActivity(i);
						}
						finish();
					} else {
						Intent i = new Intent(LooclLoginActivity.this, LooclBuyerDealMainActivity.class);
						Intent i2 = IntentCompat.makeRestartActivityTask(i.getComponent());
						startActivity(i2);
						finish();
					}
				} else {
					// Every mode other than "0" reaches here. With no error, the seller deal
					// screen replaces the task.
					if (!error) {
						Intent i = new Intent(LooclLoginActivity.this, LooclSellerDealMainActivity.class);
						Intent i2 = IntentCompat.makeRestartActivityTask(i.getComponent());
						startActivity(i2);
						finish();
					}
				}
			} else if(loginResult == 2) {
				// Code 2: the server's "message" field is shown when the stored reply parses;
				// otherwise this default text is kept. The dialog then reopens for a retry.
				String msg = "An error occurred during logging in. Please try again later.";
				String strResult = preferences.getString("Login_" + finalEmail + "_" + finalPsd + "_" + fbId, "");
				JSONObject resultJSONObject;
				try {
					resultJSONObject = new JSONObject(strResult);
					msg = resultJSONObject.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(LooclLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
				ShowLoginDialog();
				// Cleared after the dialog is rebuilt; the dialog never reads fbId, so the order
				// does not affect it.
				fbId = "";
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
     * Checks the seller sign-up email saved in preferences by the sign-up dialog. Code 1 or 3
     * moves on to LooclSellerConnectActivity, and code 2 means the address is already registered.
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
            if(loginResult == 0) {
                Toast.makeText(LooclLoginActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
            } else if(loginResult == 1 || loginResult == 3) {
                // This screen is finished so Back from the next step does not return to the
                // sign-up form.
                Intent i = new Intent(LooclLoginActivity.this, LooclSellerConnectActivity.class);
                startActivity(i);
                finish();
            } else if(loginResult == 2) {
                Toast.makeText(LooclLoginActivity.this, "Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.", Toast.LENGTH_SHORT).show();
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
        // activityResumed pairs with activityPaused in onPause, keeping LooclApplication's
        // foreground tracking balanced. The analytics screen name follows the current mode.
        System.gc();
        LooclApplication.activityResumed();
        super.onResume();
        if(preferences.getString("LoginPage", "0").equals("0")) {
            looclApiConnection.SendAnalyticsTrack("(Buyer) Login/Signup");
        } else {
            looclApiConnection.SendAnalyticsTrack("(Seller) Login/Signup");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reported after super.onPause so the paused state is recorded every time this screen
        // leaves the foreground.
        LooclApplication.activityPaused();
    }
}
