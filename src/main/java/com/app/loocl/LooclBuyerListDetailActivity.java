/*
 * Shows the details of one deal, whose fields are read from keys in the default SharedPreferences,
 * and lets the buyer claim, redeem, favourite, flag, call, share or open the map for it. onCreate
 * fills the views, then starts two self-rescheduling runnables: one redraws the countdown every
 * 500 ms and one redraws the distance every 60 s using the GPSTracker that onResume creates.
 * Images come from Base64 strings cached in preferences, or are downloaded first by inner
 * AsyncTasks through LooclApiConnection. The claim, favourite and flag tasks share the psDialog
 * field: the click shows it and the task's onPostExecute dismisses it. onCreate resets the
 * per-visit analytics flags, actions set them, and onPause stamps the close time and starts an
 * analytics upload.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LooclBuyerListDetailActivity extends Activity {

	/**
	 * Static, so every listener and inner task reaches the same preferences and editor; both are
	 * reassigned each time onCreate runs.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	/**
	 * One progress dialog shared by the claim, favourite and flag paths; each task's onPostExecute
	 * dismisses whatever dialog this field holds at that moment.
	 */
	ProgressDialog psDialog;

	/**
	 * Overlay that stays visible until the "shown" preference is set by tapping it or its cross.
	 */
	RelativeLayout new_layout;
	ImageView cross;
	/**
	 * Cleared each time the flag dialog opens; the checkboxes set flagReason2 and flagReason3, and
	 * FlagADealAsyncTask reads all three to pick its analytics events.
	 */
	boolean flagReason1 = false, flagReason2 = false, flagReason3 = false;
	ImageView des_img;

	TextView claim_time, description;
	ImageView img;
	/**
	 * Created anew in onResume and stopped in onPause; the distance runnable reads its
	 * canGetLocation, latitude and longitude fields.
	 */
	GPSTracker gpsTracker;
	/**
	 * handler drives the countdown and handler2 drives the distance; onDestroy clears both so
	 * their runnables stop rescheduling.
	 */
	Handler handler, handler2;
	LinearLayout price_layout;
	ImageView claim;
	LinearLayout claimed;
	LooclApiConnection looclApiConnection;
	Session session;
	/**
	 * Passes lifecycle calls and activity results to the Facebook SDK, so a native share dialog's
	 * outcome reaches the callback in onActivityResult.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * shareText is rebuilt on each press of the share button and read later by both the native
	 * dialog and publishFeedDialog; link is sent with both.
	 */
	String shareText = "", link = "http://loocl.com/app";
	/**
	 * Read once in onCreate and never changed afterwards; it decides whether the claim button or
	 * the claimed panel is shown.
	 */
	boolean isClaimed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();

		setContentView(R.layout.activity_loocl_buyer_list_detail);
		// The helper is created with no session callback and must get onCreate before any share
		// dialog is tracked through it.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		looclApiConnection = new LooclApiConnection(getApplication());

		// Records one view of this deal, labelled with the deal name, each time the screen is
		// created.
		looclApiConnection.SendAnalyticsEvent(1, "Viewed",
				preferences.getString("buyer_item_detail_name", ""), -1);

		new_layout = (RelativeLayout) findViewById(R.id.new_layout);
		cross = (ImageView) findViewById(R.id.cross);

		claim_time = (TextView) findViewById(R.id.claim_time);

		RelativeLayout btm_layout = (RelativeLayout) findViewById(R.id.btm_layout);

		final TextView time = (TextView) findViewById(R.id.time);
		final TextView time2 = (TextView) findViewById(R.id.time2);

		ImageView arrow_icon2 = (ImageView) findViewById(R.id.arrow_icon2);

		arrow_icon2.setVisibility(View.INVISIBLE);

		LinearLayout share = (LinearLayout) findViewById(R.id.share);
		LinearLayout heart = (LinearLayout) findViewById(R.id.heart);
		LinearLayout phone = (LinearLayout) findViewById(R.id.phone);
		LinearLayout flag = (LinearLayout) findViewById(R.id.flag);

		ImageView des_img_up = (ImageView) findViewById(R.id.des_img_up);

		claim = (ImageView) findViewById(R.id.claim);

		final RelativeLayout store_img_layout = (RelativeLayout) findViewById(R.id.store_img_layout);
		store_img_large = (ImageView) findViewById(R.id.store_img_large);
		ImageView store_img_cross = (ImageView) findViewById(R.id.store_img_cross);

		TextView address = (TextView) findViewById(R.id.address);
		TextView call = (TextView) findViewById(R.id.call);

		claimed = (LinearLayout) findViewById(R.id.claimed);

		TextView percentage = (TextView) findViewById(R.id.percentage);
		TextView now_price = (TextView) findViewById(R.id.now_price);
		TextView old_price = (TextView) findViewById(R.id.old_price);

		// OR-ing the strike-through bit keeps the view's other paint flags, so the old price is
		// crossed out and otherwise drawn as before.
		old_price.setPaintFlags(old_price.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);

		price_layout = (LinearLayout) findViewById(R.id.price_layout);

		img = (ImageView) findViewById(R.id.img);
		description = (TextView) findViewById(R.id.description);
		final ImageView distance_icon = (ImageView) findViewById(R.id.distance_icon);
		final ImageView distance_icon2 = (ImageView) findViewById(R.id.distance_icon2);
		final TextView distance = (TextView) findViewById(R.id.distance);
		final TextView distance2 = (TextView) findViewById(R.id.distance2);

		TextView img_description = (TextView) findViewById(R.id.img_description);
		des_img = (ImageView) findViewById(R.id.des_img);

		TextView sub_des_text = (TextView) findViewById(R.id.sub_des_text);

		// Both branches below pick the same button for a given isClaimed; the "shown" preference
		// only decides whether the overlay is hidden at once.
		isClaimed = preferences.getBoolean("buyer_item_detail_isClaimed",
				false);

		if (preferences.getBoolean("shown", false)) {
			if (isClaimed) {
				claim.setVisibility(View.GONE);
				claimed.setVisibility(View.VISIBLE);
			} else {
				claim.setVisibility(View.VISIBLE);
				claimed.setVisibility(View.GONE);
			}
			new_layout.setVisibility(View.GONE);
		} else {
			if (isClaimed) {
				claim.setVisibility(View.GONE);
				claimed.setVisibility(View.VISIBLE);
			} else {
				claim.setVisibility(View.VISIBLE);
				claimed.setVisibility(View.GONE);
			}
		}

		// Setting a listener makes the enlarged-image layout clickable, so taps on it are consumed
		// there instead of reaching the views behind it.
		store_img_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		store_img_layout.setVisibility(View.GONE);

		store_img_cross.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				store_img_layout.setVisibility(View.GONE);

			}
		});

		des_img_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				store_img_layout.setVisibility(View.VISIBLE);

			}
		});

		// Shows the shared progress dialog before starting the claim task, whose onPostExecute
		// dismisses it.
		claim.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				psDialog = ProgressDialog
						.show(LooclBuyerListDetailActivity.this,
								"Message",
								"Trying to claim this deal, please wait...");
				new ClaimADealAsyncTask().execute();
			}
		});

		// Once claimed, the panel leads to the barcode scanner and records that redeem was
		// pressed.
		claimed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editor.putBoolean("AnalyticsDealRedeemPressed", true);
				editor.commit();

				startActivity(new Intent(LooclBuyerListDetailActivity.this,
						BarcodeScannerActivity.class));
			}
		});

		// Tapping the overlay hides it for good by saving "shown", then reapplies the claim or
		// claimed choice from isClaimed.
		new_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editor.putBoolean("shown", true);
				editor.commit();

				new_layout.setVisibility(View.GONE);

				if (isClaimed) {
					claim.setVisibility(View.GONE);
					claimed.setVisibility(View.VISIBLE);
				} else {
					claim.setVisibility(View.VISIBLE);
					claimed.setVisibility(View.GONE);
				}
			}
		});

		// The cross does exactly what tapping the overlay does, so either way the overlay stays
		// hidden on later visits.
		cross.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editor.putBoolean("shown", true);
				editor.commit();

				new_layout.setVisibility(View.GONE);

				if (isClaimed) {
					claim.setVisibility(View.GONE);
					claimed.setVisibility(View.VISIBLE);
				} else {
					claim.setVisibility(View.VISIBLE);
					claimed.setVisibility(View.GONE);
				}
			}
		});

		// The discount is stored as a fraction in a string; commas become dots so values written
		// with a decimal comma still parse.
		String val = preferences.getString(
				"buyer_item_detail_discount_value", "0");
		val = val.replace(",", ".");

		// Adding 0.5 before the int cast rounds to the nearest percent: "0,125" becomes 0.125,
		// then 12.5 + 0.5 = 13.0, shown as "13% off"; the default "0" shows "0% off".
		int percentage_value = (int) (Double.valueOf(val) * 100 + 0.5);
		percentage.setText(String.valueOf(percentage_value) + "% off");

		old_price.setText("was "
				+ preferences.getString("buyer_item_detail_old_price", ""));
		now_price.setText(preferences
				.getString("buyer_item_detail_now_price", ""));

		// A "single" deal shows its item name; any other type, including an empty one, shows the
		// deal name.
		if (!preferences.getString("buyer_item_detail_type", "")
				.equals("single"))
			description.setText(preferences.getString(
					"buyer_item_detail_name", ""));
		else
			description.setText(preferences.getString(
					"buyer_item_detail_itemname", ""));

		// A "range" deal hides the price row; other types keep it.
		if (preferences.getString("buyer_item_detail_type", "").equals("range"))
			price_layout.setVisibility(View.GONE);

		address.setText(preferences.getString("buyer_item_detail_address", ""));
		call.setText(preferences.getString("buyer_item_detail_phone", ""));

		// The stored distance text is only shown until the distance runnable first writes its own
		// value.
		distance.setText(preferences.getString("buyer_item_detail_distance",
				""));
		distance2.setText(preferences.getString("buyer_item_detail_distance",
				""));

		// Only the first icon follows the stored flag here; the distance runnable later sets both
		// icons.
		if (preferences.getBoolean("buyer_item_detail_isWork", false))
			distance_icon.setImageResource(R.drawable.distance_walk);
		else
			distance_icon.setImageResource(R.drawable.distance_car);

		handler2 = new Handler();
		// Every 60 s, measures the straight-line distance from the current fix to the store and
		// shows it in both distance views. Above 1000 m it shows kilometres to one decimal, e.g.
		// 2345 m gives "2.3km"; otherwise whole metres, e.g. 845.6 m gives "846m". String.format
		// uses the default locale, so the separator can be a comma.
		final Runnable update_runnable2 = new Runnable() {

			@Override
			public void run() {
				if (gpsTracker.canGetLocation) {
					// A latitude or longitude of exactly zero counts as no fix yet, so "---m" is
					// shown, just as when no location can be obtained.
					if ((gpsTracker.latitude != 0)
							&& (gpsTracker.longitude != 0)) {
						double lat = gpsTracker.latitude;
						double lon = gpsTracker.longitude;

						// The store's coordinates are kept as strings and fall back to "0" when
						// missing.
						double lat2 = Double.valueOf(preferences.getString(
								"buyer_item_detail_lat", "0"));
						double lon2 = Double.valueOf(preferences.getString(
								"buyer_item_detail_lon", "0"));

						float[] dist = new float[1];
						// distanceBetween writes the distance in metres into dist[0].
						Location.distanceBetween(lat, lon, lat2, lon2, dist);

						if (dist[0] > 1000) {
							distance_icon
									.setImageResource(R.drawable.distance_car);
							distance_icon2
									.setImageResource(R.drawable.distance_car);

							distance.setText(String.valueOf(String.format(
									"%.1f", dist[0] / 1000)) + "km");
							distance2.setText(String.valueOf(String.format(
									"%.1f", dist[0] / 1000)) + "km");
						} else {
							distance_icon
									.setImageResource(R.drawable.distance_walk);
							distance.setText(String.valueOf(String.format(
									"%.00f", dist[0])) + "m");
							distance_icon2
									.setImageResource(R.drawable.distance_walk);
							distance2.setText(String.valueOf(String.format(
									"%.00f", dist[0])) + "m");
						}

						System.out.println("lat:" + lat + " lon:" + lon
								+ " lat2:" + lat2 + " lon2:" + lon2
								+ " dist[0]:" + dist[0]);
					} else {
						distance.setText("---m");
						distance2.setText("---m");
						distance_icon
								.setImageResource(R.drawable.distance_walk);
						distance_icon2
								.setImageResource(R.drawable.distance_walk);
					}
				} else {
					distance.setText("---m");
					distance2.setText("---m");
					distance_icon.setImageResource(R.drawable.distance_walk);
					distance_icon2.setImageResource(R.drawable.distance_walk);
				}
				// The runnable reposts itself, so it repeats until onDestroy removes handler2's
				// callbacks.
				handler2.postDelayed(this, 60000);
			}
		};
		// A zero delay runs the first update on the next pass of the main loop instead of inside
		// onCreate.
		handler2.postDelayed(update_runnable2, 0);

		// The deal image is cached as Base64 under "seller_item_" plus the deal id. If that entry
		// exists it is decoded after 1 s; otherwise, if an image URL is stored, the download task
		// starts after 1 s; with neither, the image view keeps its layout content.
		if (!preferences
				.getString(
						"seller_item_"
								+ String.valueOf(preferences.getInt(
										"buyer_item_detail_id", 0)), "")
				.equals("")) {
			final Handler handler1 = new Handler();
			final Runnable update_runnable1 = new Runnable() {

				@Override
				public void run() {
					byte[] imgbyte = Base64
							.decode(preferences.getString(
									"seller_item_"
											+ String.valueOf(preferences.getInt(
													"buyer_item_detail_id", 0)),
									"").getBytes(), Base64.DEFAULT);
					InputStream stream = new ByteArrayInputStream(imgbyte);
					// BitmapFactory.decodeStream returns null for bytes it cannot decode, which
					// leaves the image view empty.
					img.setImageBitmap(BitmapFactory.decodeStream(stream));
				}
			};
			handler1.postDelayed(update_runnable1, 1000);
		} else if (!preferences
				.getString("buyer_item_detail_image", "").equals("")) {
			final Handler handler1 = new Handler();
			final Runnable update_runnable1 = new Runnable() {

				@Override
				public void run() {
					new DownloadAsyncTask().execute();
				}
			};
			handler1.postDelayed(update_runnable1, 1000);
		}

		// The store image follows the same pattern under "seller_store_img_" plus the store id,
		// falling back to downloading the storefront URL.
		if (!preferences
				.getString(
						"seller_store_img_"
								+ String.valueOf(preferences.getInt(
										"buyer_item_detail_storeId", 0)), "")
				.equals("")) {
			final Handler handler1 = new Handler();
			final Runnable update_runnable1 = new Runnable() {

				@Override
				public void run() {
					byte[] imgbyte = Base64
							.decode(preferences.getString(
									"seller_store_img_"
											+ String.valueOf(preferences.getInt(
													"buyer_item_detail_storeId",
													0)), "").getBytes(),
									Base64.DEFAULT);
					InputStream stream = new ByteArrayInputStream(imgbyte);
					Bitmap bit = BitmapFactory.decodeStream(stream);
					// One decoded bitmap feeds both the enlarged overlay and the small store
					// image.
					store_img_large.setImageBitmap(bit);
					des_img.setImageBitmap(bit);
				}
			};
			handler1.postDelayed(update_runnable1, 1000);
		} else if (!preferences.getString(
				"buyer_item_detail_image_storefront", "").equals("")) {
			final Handler handler1 = new Handler();
			final Runnable update_runnable1 = new Runnable() {

				@Override
				public void run() {
					new DownloadLogoAsyncTask().execute();
				}
			};
			handler1.postDelayed(update_runnable1, 1000);
		}

		img_description.setText(preferences.getString(
				"buyer_item_detail_store_name", ""));

		// With no details text, the line shows only the one-redemption note when the deal is
		// limited and is hidden otherwise; with details, the note is appended to them when the
		// deal is limited.
		if (preferences.getString("buyer_item_detail_details", "").equals("")) {
			if (preferences.getBoolean("buyer_item_detail_isLimit", false))
				sub_des_text.setText("*One redemption per customer.");
			else
				sub_des_text.setVisibility(View.GONE);
		} else {
			if (preferences.getBoolean("buyer_item_detail_isLimit", false))
				sub_des_text.setText(preferences.getString(
						"buyer_item_detail_details", "")
						+ " *One redemption per customer.");
			else
				sub_des_text.setText(preferences.getString(
						"buyer_item_detail_details", ""));
		}

		handler = new Handler();
		// Every 500 ms, classifies the deal by comparing whole seconds: live when start ≤ now ≤
		// end, upcoming when start ≥ now, otherwise expired. Start and finish are stored as Unix
		// seconds and multiplied by 1000 for Calendar. Each state writes its own text and color to
		// both time views and to the claim message.
		final Runnable update_runnable = new Runnable() {

			@Override
			public void run() {
				SimpleDateFormat sdfD = new SimpleDateFormat("EEE dd/MM/yy",
						Locale.US);
				SimpleDateFormat sdfT = new SimpleDateFormat("hh:mm a",
						Locale.US);

				Calendar cal_today = Calendar.getInstance();

				// the offer's finishing time, which may fall on a later day
				Calendar cal_end = Calendar.getInstance();
				// cal_end and offer_expire hold the same finishing instant; cal_end feeds the
				// countdown and offer_expire feeds the formatted end time.
				cal_end.setTimeInMillis(preferences
						.getLong("buyer_item_detail_finishedUTime", 0) * 1000);

				Calendar cal_start = Calendar.getInstance();
				cal_start.setTimeInMillis(preferences.getLong(
						"buyer_item_detail_startedUTime", 0) * 1000);

				Calendar offer_expire = Calendar.getInstance();
				offer_expire.setTimeInMillis(preferences.getLong(
						"buyer_item_detail_finishedUTime", 0) * 1000);

				// Both bounds are inclusive, so a start equal to the current second lands in this
				// live branch before the upcoming check is reached.
				if (((cal_start.getTimeInMillis() / 1000) <= (cal_today
						.getTimeInMillis() / 1000))
						&& ((offer_expire.getTimeInMillis() / 1000) >= (cal_today
								.getTimeInMillis() / 1000))) {
					// diff is the number of whole seconds left until the finishing time.
					long diff = ((cal_end.getTimeInMillis()) / 1000 - (cal_today
							.getTimeInMillis()) / 1000);
					// A non-positive diff means the finishing time has just been reached, and the
					// deal shows "expired".
					if (diff > 0) {
						// Splits diff into hours, minutes and seconds, e.g. 3725 s gives 1 h, 2
						// min and 5 s, shown as "live - 01:02:05". Hours are not capped at 24, so
						// 90000 s shows "25:00:00".
						int hours = (int) diff / 3600;
						if (hours * 3600 > diff)
							hours = hours - 1;
						int minutes = (int) (diff - (hours * 3600)) / 60;
						if (minutes * 60 > (diff - (hours * 3600)))
							minutes = minutes - 1;
						int seconds = (int) (diff - (hours * 3600) - (minutes * 60));

						time.setText("live - "
								+ String.format("%02d", hours)
								+ ":"
								+ String.format("%02d", minutes)
								+ ":"
								+ String.format("%02d", seconds));
						time.setTextColor(Color.parseColor("#5ab14a"));

						time2.setText("live - "
								+ String.format("%02d", hours)
								+ ":"
								+ String.format("%02d", minutes)
								+ ":"
								+ String.format("%02d", seconds));
						time2.setTextColor(Color.parseColor("#5ab14a"));

						// sdfT uses a 12-hour clock with a US AM/PM marker, e.g. "09:30 PM".
						claim_time
								.setText("Show this screen to "
										+ preferences
												.getString(
														"buyer_item_detail_store_name",
														"")
										+ " between\nnow and "
										+ sdfT.format(offer_expire.getTime())
										+ " today");
					} else {
						time.setText("expired");
						time.setTextColor(Color.parseColor("#5ab14a"));

						time2.setText("expired");
						time2.setTextColor(Color.parseColor("#5ab14a"));

						claim_time.setText("expired");
					}
				} else if ((cal_start.getTimeInMillis() / 1000) >= (cal_today
						.getTimeInMillis() / 1000)) {
					// Builds the current local day's bounds, from midnight to midnight plus
					// 86400000 ms minus 1 ms, to decide whether an upcoming start falls today.
					Calendar todayStartCal = Calendar.getInstance();
					todayStartCal.set(Calendar.HOUR_OF_DAY, 0);
					todayStartCal.set(Calendar.MINUTE, 0);
					todayStartCal.set(Calendar.SECOND, 0);
					todayStartCal.set(Calendar.MILLISECOND, 0);

					Calendar todayEndCal = Calendar.getInstance();
					todayEndCal.setTimeInMillis(todayStartCal
							.getTimeInMillis() + 86400000 - 1);

					SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a",
							Locale.US);

					// A start within today's bounds gets the "today" wording and one color; every
					// other start reaching this branch gets the "tomorrow" wording and another
					// color.
					if (((cal_start.getTimeInMillis() / 1000) >= (todayStartCal
							.getTimeInMillis() / 1000))
							&& ((cal_start.getTimeInMillis() / 1000) <= (todayEndCal
									.getTimeInMillis() / 1000))) {
						time.setText(sdfTime.format(cal_start.getTime())
								+ " to " + sdfTime.format(offer_expire.getTime())
								+ " today");
						time.setTextColor(Color.parseColor("#c5bb6a"));

						time2.setText(sdfTime.format(cal_start.getTime())
								+ " to " + sdfTime.format(offer_expire.getTime())
								+ " today");
						time2.setTextColor(Color.parseColor("#c5bb6a"));

						claim_time.setText("Show this screen to "
								+ preferences.getString(
										"buyer_item_detail_store_name", "")
								+ " between\n"
								+ sdfT.format(cal_start.getTime()) + " and "
								+ sdfT.format(offer_expire.getTime()) + " today");
					} else {
						time.setText(sdfTime.format(cal_start.getTime())
								+ " to " + sdfTime.format(offer_expire.getTime())
								+ " tomorrow");
						time.setTextColor(Color.parseColor("#337685"));

						time2.setText(sdfTime.format(cal_start.getTime())
								+ " to " + sdfTime.format(offer_expire.getTime())
								+ " tomorrow");
						time2.setTextColor(Color.parseColor("#337685"));

						claim_time
								.setText("Show this screen to "
										+ preferences
												.getString(
														"buyer_item_detail_store_name",
														"")
										+ " between\n"
										+ sdfT.format(cal_start.getTime())
										+ " and "
										+ sdfT.format(offer_expire.getTime())
										+ " tomorrow");
					}

				} else {
					// Reached when the finishing time is already past; the time views show
					// "Expired" while the claim message shows lowercase "expired".
					time.setText("Expired");
					time.setTextColor(Color.parseColor("#5ab14a"));

					time2.setText("Expired");
					time2.setTextColor(Color.parseColor("#5ab14a"));

					claim_time.setText("expired");
				}

				// Reposting every half second keeps the seconds display from skipping a value;
				// onDestroy removes these callbacks.
				handler.postDelayed(this, 500);
			}
		};
		handler.postDelayed(update_runnable, 0);

		// Marks the share button as pressed, builds the share text from the stored saving and
		// store name, and offers Facebook, other apps or cancel in a dialog that cannot be
		// dismissed by tapping outside it.
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editor.putBoolean("AnalyticsDealDetailsSocialPressed", true);
				editor.commit();

				shareText = "I just saved "
						+ preferences.getString("buyer_item_detail_save", "")
						+ " at "
						+ preferences.getString(
								"buyer_item_detail_store_name", "")
						+ " using loocl! https://loocl.com/app";

				AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
						LooclBuyerListDetailActivity.this);
				alertDialog2.setCancelable(false);
				alertDialog2.setTitle("Share Options");

				alertDialog2.setPositiveButton("Facebook",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// The Facebook option needs a stored facebook_id; without one the
								// user only gets a toast.
								if (preferences.getString("facebook_id", "")
										.equals(""))
									Toast.makeText(
											LooclBuyerListDetailActivity.this,
											"You don't have a Facebook account linked to this user.",
											Toast.LENGTH_SHORT).show();
								else {
									// Uses the native share dialog when the installed Facebook app
									// can present it; otherwise falls back to the web feed dialog,
									// which needs an open session.
									if (FacebookDialog
											.canPresentShareDialog(
													getApplicationContext(),
													FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
										FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
												LooclBuyerListDetailActivity.this)
												.setDescription(shareText)
												.setName("Loocl")
												.setLink(link)
												.setPicture(
														"http://38.media.tumblr.com/avatar_bb6c541be669_128.png")
												.build();
										// Tracking the pending call lets onActivityResult send the
										// outcome to the FacebookDialog callback there.
										uiHelper.trackPendingDialogCall(shareDialog
												.present());

									} else {
										session = Session
												.getActiveSession();
										if (session != null
												&& session.isOpened()) {
											publishFeedDialog();
										} else {
											// With no open session, a new one is opened for
											// reading, and the feed dialog is shown from the
											// status callback once the session reports it is open.
											Session s = new Session(
													LooclBuyerListDetailActivity.this);
											OpenRequest request = new OpenRequest(
													LooclBuyerListDetailActivity.this);
											request.setCallback(new StatusCallback() {
												public void call(
														Session session,
														SessionState state,
														Exception exception) {
													if (state.isOpened()
															&& session != null) {
														publishFeedDialog();
													}
												}
											});

											// Suppressing single sign-on makes the login run in a
											// web dialog instead of through the installed Facebook
											// app.
											request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
											s.openForRead(request);
											// Making the new session active lets publishFeedDialog
											// find it through Session.getActiveSession.
											Session.setActiveSession(s);
										}
									}
								}
							}
						});

				alertDialog2
						.setNeutralButton(
								"Others",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Choosing other apps counts as shared straight away,
										// before the user picks a target.
										editor.putBoolean(
												"AnalyticsDealDetailsSocialShared",
												true);
										editor.commit();

										// Builds one text/plain ACTION_SEND intent per app that
										// can handle it, skipping the package com.facebook.katana,
										// each carrying the share text and pinned to its package.
										List<Intent> targets = new ArrayList<Intent>();
										Intent template = new Intent(
												Intent.ACTION_SEND);
										template.setType("text/plain");
										List<ResolveInfo> candidates = getPackageManager()
												.queryIntentActivities(
														template, 0);
										for (ResolveInfo candidate : candidates) {
											String packageName = candidate.activityInfo.packageName;
											if (!packageName
													.equals("com.facebook.katana")) {
												Intent target = new Intent(
														Intent.ACTION_SEND);
												target.setType("text/plain");
												target.putExtra(
														Intent.EXTRA_TEXT,
														shareText);
												target.setPackage(packageName);
												targets.add(target);
											}
										}
										// The fallback intent carries the deal description as
										// subject; it is used only when no app was collected
										// above.
										Intent intent = new Intent(
												android.content.Intent.ACTION_SEND);
										intent.setType("text/plain");
										intent.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												description.getText()
														.toString());
										intent.putExtra(
												android.content.Intent.EXTRA_TEXT,
												shareText);

										// The first target is the chooser's main intent, and the
										// rest are offered as extra initial intents. With no
										// target, the plain intent is the main one.
										Intent chooserIntent = Intent
												.createChooser(
														targets.isEmpty() ? intent : targets.remove(0),
														"share");
										chooserIntent
												.putExtra(
														Intent.EXTRA_INITIAL_INTENTS,
														targets.toArray(new Parcelable[] {}));

										// All results, including this chooser's, pass through
										// onActivityResult to the Facebook helper.
										startActivityForResult(chooserIntent,
												1069);
									}
								});

				alertDialog2.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						});

				alertDialog2.show();
			}
		});

		// Favourites are stored as a JSON array of store ids under "favourites". If this store's
		// id is already there the user is told so and no request is sent; otherwise the add task
		// runs. Unparseable stored JSON is caught and nothing happens.
		heart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					JSONArray favourites = new JSONArray(preferences.getString(
							"favourites", "[]"));

					// An empty array and an array without this id both end up starting the add
					// task.
					if (favourites.length() > 0) {
						boolean exist = false;
						for (int i = 0; i < favourites.length(); i++) {
							if (favourites.getInt(i) == preferences.getInt(
									"buyer_item_detail_storeId", 0)) {
								Toast.makeText(
										LooclBuyerListDetailActivity.this,
										"This seller is already in your favourite list.",
										Toast.LENGTH_SHORT).show();
								exist = true;
								break;
							}
						}

						if (!exist) {
							psDialog = ProgressDialog
									.show(LooclBuyerListDetailActivity.this,
											"Message",
											"Adding this seller to your favourite list, please wait...");
							new AddDealToFavouriteAsyncTask().execute();
						}
					} else {
						psDialog = ProgressDialog.show(
								LooclBuyerListDetailActivity.this, "Message",
								"Adding this seller to your favourite list, please wait...");
						new AddDealToFavouriteAsyncTask().execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Asks for confirmation before calling; the call only goes ahead when a phone number is
		// stored and the device reports a telephony radio.
		phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editor.putBoolean("AnalyticsDealCallPressed", true);
				editor.commit();

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						LooclBuyerListDetailActivity.this);
				alertDialog.setCancelable(false);
				alertDialog.setMessage("Would you like to call "
						+ preferences.getString(
								"buyer_item_detail_store_name", "")
						+ " ahead of arrival?");

				alertDialog.setPositiveButton("Call",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								if (!preferences.getString(
										"buyer_item_detail_phone", "").equals(
										"")) {
									editor.putBoolean(
											"AnalyticsDealCallPressed", true);
									editor.commit();

									// The call is logged as an analytics event labelled with the
									// store name before the dialer is started.
									looclApiConnection.SendAnalyticsEvent(2,
											"Telephoned",
											preferences.getString(
													"buyer_item_detail_store_name",
													""), -1);

									if (!isTabletDevice()) {
										// ACTION_CALL starts the call at once instead of opening
										// the dialer with the number filled in.
										Intent callIntent = new Intent(
												Intent.ACTION_CALL);
										callIntent
												.setData(Uri.parse("tel:"
														+ preferences
																.getString(
																		"buyer_item_detail_phone",
																		"")));
										startActivity(callIntent);
									} else
										Toast.makeText(
												LooclBuyerListDetailActivity.this,
												"Your device is not configured to make calls. Please check if your SIM card is inserted correctly.",
												Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											LooclBuyerListDetailActivity.this,
											"The phone number of this store is not available.",
											Toast.LENGTH_SHORT).show();
								}
							}
						});

				alertDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				// Showing Alert Message
				alertDialog.show();
			}
		});

		// Opens a dialog with two checkboxes for flagging the deal; Submit needs at least one box
		// checked, saves the chosen reasons and starts the flag task behind the shared progress
		// dialog.
		flag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder editDialog = new AlertDialog.Builder(
						LooclBuyerListDetailActivity.this);
				editDialog.setTitle("Flag Seller");

				editor.putBoolean("AnalyticsDealFlagPressed", true);
				editor.commit();

				// Clearing the reasons on every open keeps an earlier submission from adding
				// events to this one.
				flagReason1 = false;
				flagReason2 = false;
				flagReason3 = false;

				View child = getLayoutInflater().inflate(
						R.layout.dialog_loocl_flag_seller, null);

				final CheckBox checkbox_deal_was_misleading = (CheckBox) child
						.findViewById(R.id.checkbox_deal_was_misleading);
				final CheckBox checkbox_deal_was_unavailable = (CheckBox) child
						.findViewById(R.id.checkbox_deal_was_unavailable);

				editDialog.setView(child);

				editDialog.setPositiveButton("Submit",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (!checkbox_deal_was_misleading.isChecked()
										&& !checkbox_deal_was_unavailable
												.isChecked())
									Toast.makeText(
											LooclBuyerListDetailActivity.this,
											"Please choose at least one feedback.",
											Toast.LENGTH_SHORT).show();
								else {

									// Each checked reason adds one line ending in a newline, and
									// the text is saved under "reason" before the task starts.
									String flag = "";

									if (checkbox_deal_was_misleading
											.isChecked()) {
										flagReason2 = true;
										flag = flag + "Deal was misleading.\n";
									}

									if (checkbox_deal_was_unavailable
											.isChecked()) {
										flagReason3 = true;
										flag = flag + "Deal was unavailable.\n";
									}

									editor.putBoolean(
											"AnalyticsDealFlagPressed", true);
									editor.putString("reason", flag);
									editor.commit();

									psDialog = ProgressDialog
											.show(LooclBuyerListDetailActivity.this,
													"Message",
													"flagging this deal, please wait...");
									new FlagADealAsyncTask().execute();
								}
							}
						});

				// on pressing cancel button
				editDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});

				AlertDialog dialog = editDialog.show();
				// The soft keyboard is forced visible whenever the flag dialog appears.
				dialog.getWindow().setSoftInputMode(
						LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		// The bottom bar opens the navigation screen and records that the map was pressed.
		btm_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editor.putBoolean("AnalyticsDealDetailsMapPressed", true);
				editor.commit();

				Intent i = new Intent(LooclBuyerListDetailActivity.this,
						LooclBuyerNavigationActivity.class);
				startActivity(i);
			}
		});

		// Resets every per-visit analytics flag each time the screen is created; the actions above
		// set them back to true.
		editor.putBoolean("AnalyticsDealDetailsMapPressed", false);
		editor.putBoolean("AnalyticsDealDetailsSocialPressed", false);
		editor.putBoolean("AnalyticsDealDetailsSocialShared", false);
		editor.putBoolean("AnalyticsDealDetailsFavourited", false);
		editor.putBoolean("AnalyticsDealRedeemPressed", false);
		editor.putBoolean("AnalyticsDealActuallyRedeemed", false);
		editor.putBoolean("AnalyticsDealCallPressed", false);
		editor.putBoolean("AnalyticsDealFlagPressed", false);
		editor.putBoolean("AnalyticsDealActuallyFlagged", false);
		editor.commit();

	}

	/**
	 * Every activity result, including the share chooser's, goes to the Facebook helper; a
	 * completed native share marks the deal as shared and an error shows a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(
							FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Toast.makeText(LooclBuyerListDetailActivity.this,
								"Sharing Facebook error.", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onComplete(
							FacebookDialog.PendingCall pendingCall, Bundle data) {
						editor.putBoolean("AnalyticsDealDetailsSocialShared",
								true);
						editor.commit();
					}
				});
	}

	/**
	 * Each resume stamps the open time in Unix seconds, creates a fresh GPSTracker for the
	 * distance runnable and sends a screen-view track.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();

		System.gc();

		Calendar cal = Calendar.getInstance();

		editor.putLong("AnalyticsDealDetailsOpenedTime",
				cal.getTimeInMillis() / 1000);
		editor.commit();

		// A new tracker replaces the one stopped in the last onPause, so distance updates resume
		// after the screen comes back.
		gpsTracker = new GPSTracker(this);

		looclApiConnection.SendAnalyticsTrack("(Buyer) Deal Details");

	}

	/**
	 * Returns true when the phone type is PHONE_TYPE_NONE, meaning no telephony radio is reported;
	 * the call button then shows a toast instead of dialing.
	 */
	public boolean isTabletDevice() {
		TelephonyManager manager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		int type = manager.getPhoneType();

		if (type == TelephonyManager.PHONE_TYPE_NONE)
			return true;
		else
			return false;
	}

	/**
	 * Sends the add-favourite request in the background. The result travels in the loginResult
	 * field because doInBackground returns null: 0 shows a connection error, 1 or 3 counts as
	 * success, 2 shows a failure toast, and any other value only dismisses the dialog.
	 */
	class AddDealToFavouriteAsyncTask extends
			AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.AddDealToFavourite();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			psDialog.dismiss();

			if (loginResult == 0)
				Toast.makeText(
						LooclBuyerListDetailActivity.this,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			else if ((loginResult == 1) || loginResult == 3) {

				// On success the favourite is marked in analytics, logged as an event labelled
				// with the store name, and added to the local list.
				editor.putBoolean("AnalyticsDealDetailsFavourited", true);
				editor.commit();

				looclApiConnection.SendAnalyticsEvent(2, "Favourited",
						preferences.getString("buyer_item_detail_store_name",
								""), -1);

				Toast.makeText(LooclBuyerListDetailActivity.this,
						"This seller has been added to your favourites.",
						Toast.LENGTH_SHORT).show();

				try {
					JSONArray favourites = new JSONArray(preferences.getString(
							"favourites", "[]"));

					// Writes the new id first, then the existing ids in order, e.g. [5,9] with
					// store 7 becomes "[7,5,9]"; an empty list becomes "[7]".
					if (favourites.length() > 0) {
						String new_favourites = "[";
						new_favourites = new_favourites
								+ String.valueOf(preferences.getInt(
										"buyer_item_detail_storeId", 0)) + ",";

						for (int j = 0; j < favourites.length(); j++) {
							new_favourites = new_favourites
									+ String.valueOf(favourites.getInt(j));
							if (j < favourites.length() - 1)
								new_favourites = new_favourites + ",";
						}

						new_favourites = new_favourites + "]";

						if (new_favourites.contains(",]"))
							new_favourites = new_favourites.replace(",]", "]");

						editor.putString("favourites", new_favourites);
						editor.commit();
					} else {
						editor.putString("favourites",
								"["
										+ String.valueOf(preferences.getInt(
												"buyer_item_detail_storeId", 0))
										+ "]");
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (loginResult == 2)
				Toast.makeText(
						LooclBuyerListDetailActivity.this,
						"Error occurred during adding this seller to your favourite list. Please Try again later.",
						Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Uploads the deal-details analytics in the background and only prints success or failure: 1
	 * or 3 counts as success, 0 or 2 as failure.
	 */
	class AnalyticsUpdateAsyncTask extends
			AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.AnalyticsDealDetails();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (loginResult == 0)
				System.out.println("AnalyticsUpdateAsyncTask Fail!");
			else if ((loginResult == 1) || loginResult == 3) {
				System.out.println("AnalyticsUpdateAsyncTask Succeed!");
			} else if (loginResult == 2)
				System.out.println("AnalyticsUpdateAsyncTask Fail!");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Stamps the close time in Unix seconds and commits it before starting the upload.
	 */
	void createEndAndSend() {
		Calendar cal = Calendar.getInstance();

		editor.putLong("AnalyticsDealDetailsClosedTime",
				cal.getTimeInMillis() / 1000);
		editor.commit();

		analyticsUpdate();
	}

	/**
	 * Posting with zero delay starts the upload task on a later pass of the main loop, not inside
	 * the calling lifecycle method.
	 */
	void analyticsUpdate() {
		final Handler handler = new Handler();
		final Runnable update_runnable = new Runnable() {

			@Override
			public void run() {
				new AnalyticsUpdateAsyncTask().execute();
			}
		};
		handler.postDelayed(update_runnable, 0);

	}

	/**
	 * Back finishes the activity, then still passes the key to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.gc();

			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the web feed dialog for the active session with the same name, text, picture and link
	 * as the native share dialog. A returned post_id means the post was made and marks the deal as
	 * shared; a missing id, a cancel or any other error shows the same error toast.
	 */
	private void publishFeedDialog() {
		Bundle params = new Bundle();
		params.putString("name", "Loocl");
		params.putString("description", shareText);
		params.putString("picture",
				"http://38.media.tumblr.com/avatar_bb6c541be669_128.png");
		params.putString("link", link);

		session = Session.getActiveSession();

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
				LooclBuyerListDetailActivity.this, session, params))
				.setOnCompleteListener(new OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error == null) {
							final String postId = values
									.getString("post_id");
							if (postId != null) {
								Toast.makeText(
										LooclBuyerListDetailActivity.this,
										"You shared this post.",
										Toast.LENGTH_SHORT).show();

								editor.putBoolean(
										"AnalyticsDealDetailsSocialShared",
										true);
								editor.commit();
							} else {
								Toast.makeText(
										LooclBuyerListDetailActivity.this,
										"Sharing Facebook error.",
										Toast.LENGTH_SHORT).show();
							}
						} else if (error instanceof FacebookOperationCanceledException) {
							Toast.makeText(
									LooclBuyerListDetailActivity.this,
									"Sharing Facebook error.",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									LooclBuyerListDetailActivity.this,
									"Sharing Facebook error.",
									Toast.LENGTH_SHORT).show();
						}
					}

				}).build();
		feedDialog.show();
	}

	/**
	 * Sends the flag request in the background. On 1 or 3 it logs one analytics event per reason
	 * flag set, thanks the user and marks the deal as actually flagged; 0 and 2 show error toasts.
	 */
	class FlagADealAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.FlagADeal();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			psDialog.dismiss();

			if (loginResult == 0)
				Toast.makeText(
						LooclBuyerListDetailActivity.this,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			else if ((loginResult == 1) || loginResult == 3) {

				// Each flag set at submit time adds its own event, so a flag with both boxes
				// checked produces two events.
				if (flagReason1)
					looclApiConnection.SendAnalyticsEvent(1,
							"Flagged as not exclusive",
							preferences.getString("buyer_item_detail_name", ""), -1);
				if (flagReason2)
					looclApiConnection.SendAnalyticsEvent(1,
							"Flagged as misleading",
							preferences.getString("buyer_item_detail_name", ""), -1);
				if (flagReason3)
					looclApiConnection.SendAnalyticsEvent(1,
							"Flagged as unavailable",
							preferences.getString("buyer_item_detail_name", ""), -1);

				Toast.makeText(LooclBuyerListDetailActivity.this,
						"Feedback recieved. Thank you.", Toast.LENGTH_SHORT)
						.show();

				editor.putBoolean("AnalyticsDealActuallyFlagged", true);
				editor.commit();

			} else if (loginResult == 2)
				Toast.makeText(
						LooclBuyerListDetailActivity.this,
						"Error occurred during flagging this deal. Please Try again later.",
						Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Sends the claim request in the background. On 1 or 3 it swaps the claim button for the
	 * claimed panel and records the deal id locally; 0 and 2 show error toasts.
	 */
	class ClaimADealAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.ClaimADeal();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			psDialog.dismiss();

			if (loginResult == 0)
				Toast.makeText(
						LooclBuyerListDetailActivity.this,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			else if ((loginResult == 1) || loginResult == 3) {

				claim.setVisibility(View.GONE);
				claimed.setVisibility(View.VISIBLE);

				try {
					JSONArray arr = new JSONArray(preferences.getString(
							"claim_deal_local_array", "[]"));

					// put appends without checking, so the stored array can hold the same deal id
					// more than once.
					arr.put(preferences.getInt("buyer_item_detail_id", 0));

					editor.putString("claim_deal_local_array", arr.toString());
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (loginResult == 2)
				Toast.makeText(
						LooclBuyerListDetailActivity.this,
						"Error occurred during claiming this deal. Please Try again later.",
						Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Downloads the deal image for the stored deal id and URL. After a 1 or 3 result it reads the
	 * image back from "seller_item_" plus the deal id and decodes it into the main image view.
	 */
	class DownloadAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.DownloadImage(String
					.valueOf(preferences.getInt("buyer_item_detail_id", 0)),
					preferences.getString("buyer_item_detail_image", ""));

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if ((loginResult == 1) || loginResult == 3) {
				byte[] imgbyte = Base64.decode(
						preferences.getString(
								"seller_item_"
										+ String.valueOf(preferences.getInt(
												"buyer_item_detail_id", 0)), "")
								.getBytes(), Base64.DEFAULT);
				InputStream stream = new ByteArrayInputStream(imgbyte);
				img.setImageBitmap(BitmapFactory.decodeStream(stream));

				// The same preference key is passed on once the image has been shown.
				looclApiConnection
						.GenerateDeleteImageNotification("seller_item_"
								+ String.valueOf(preferences.getInt(
										"buyer_item_detail_id", 0)));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Downloads the storefront image for the stored store id and URL. After a 1 or 3 result it
	 * reads it back from "seller_store_img_" plus the store id and shows it in both store image
	 * views.
	 */
	class DownloadLogoAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.DownloadFrontImageWithId(
					String.valueOf(preferences.getInt(
							"buyer_item_detail_storeId", 0)),
					preferences.getString("buyer_item_detail_image_storefront",
							""));
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if ((loginResult == 1) || loginResult == 3) {
				byte[] imgbyte = Base64.decode(
						preferences.getString(
								"seller_store_img_"
										+ String.valueOf(preferences.getInt(
												"buyer_item_detail_storeId", 0)),
								"").getBytes(), Base64.DEFAULT);
				InputStream stream = new ByteArrayInputStream(imgbyte);
				Bitmap bit = BitmapFactory.decodeStream(stream);
				des_img.setImageBitmap(bit);
				store_img_large.setImageBitmap(bit);

				looclApiConnection.GenerateDeleteImageNotification("seller_store_img_"
						+ String.valueOf(preferences.getInt(
								"buyer_item_detail_storeId", 0)));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Declared here but assigned in onCreate; the cached-image runnable and DownloadLogoAsyncTask
	 * both draw into it.
	 */
	ImageView store_img_large;

	/**
	 * Every pause stamps a close time and starts an analytics upload, so pausing and resuming
	 * several times sends several uploads; GPS updates stop until the next onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		LooclApplication.activityPaused();

		createEndAndSend();

		gpsTracker.stopUsingGPS();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing all callbacks stops the countdown and distance runnables from reposting
		// themselves after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		handler2.removeCallbacksAndMessages(null);
	}

}
