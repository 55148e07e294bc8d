/*
 * Shows the buyer's favourite stores as a list with one row per store, carrying either one live
 * deal or a placeholder when the store has none. onCreate reads the saved favourites and, if any
 * exist, calls onRefresh, whose UpdateBuyerDealsAsyncTask fetches deals in the background and
 * then, on the UI thread, rebuilds and sorts the adapter's list from the cached deal and store
 * data. While the screen is resumed, a one-second Handler tick rewrites each row's claim flag,
 * countdown text, distance and image, and onPause stops that tick and the GPS tracker. Tapping a
 * row copies its fields into shared preferences under buyer_item_detail_* keys before opening the
 * next screen, so every hand-off between screens goes through SharedPreferences rather than Intent
 * extras.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.app.loocl.LooclDataStructure.LooclBuyerListItem;
import com.app.loocl.LooclDataStructure.LooclSellerListItem;
import com.app.loocl.LooclDataStructure.LooclStoreListItem;

public class LooclBuyerStoreMainActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Static, so the preferences and their editor are shared by every instance of this activity;
	 * onCreate reassigns both, and each batch of writes below ends with commit().
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;

	String finalEmail = "";
	String finalPsd = "";

	/**
	 * Backing list of the adapter: the adapter is built with this exact instance, so refreshes
	 * must clear and refill it in place rather than assign a new list, or the ListView would keep
	 * showing the old rows.
	 */
	List<LooclBuyerListItem> looclBuyerListItemsOri = new ArrayList<LooclBuyerListItem>();
	/**
	 * Stores returned by GetStoreDataFromLocalForFav; unlike the row list this one is reassigned
	 * on each refresh, which is fine because no adapter holds it.
	 */
	List<LooclStoreListItem> looclStoreListItems = new ArrayList<LooclStoreListItem>();
	LooclBuyerListAdapter looclBuyerListAdapter;
	LooclDataStructure looclDataStructure = new LooclDataStructure();

	SwipeRefreshLayout swipeLayout;
	ProgressDialog psDialog;
	/**
	 * True only while the progress dialog from onCreate is showing, so onPostExecute dismisses
	 * that dialog once and later swipe refreshes never touch it, including when it was never
	 * created.
	 */
	boolean isFirstTime = true;
	List<Integer> favouriteIds = new ArrayList<Integer>();
	RelativeLayout no_item_text;
	ImageView no_item_img;
	TextView no_item_t;
	/**
	 * Recreated on every onResume and stopped in onPause; the tick reads its latitude and
	 * longitude for each row's distance.
	 */
	GPSTracker gpsTracker;

	ImageView go_to_setting;
	ImageView down;
	TextView location;
	ImageView setting;
	ImageView heart;

	/**
	 * Builds the list screen, wires its buttons and row clicks, and starts the first fetch only
	 * when at least one favourite is saved.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_buyer_list);

		// Fixes the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();

		looclApiConnection = new LooclApiConnection(getApplication());

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		ListView list = (ListView) findViewById(R.id.list);
		no_item_text = (RelativeLayout) findViewById(R.id.no_item_text);
		no_item_img = (ImageView) findViewById(R.id.no_item_img);
		no_item_t = (TextView) findViewById(R.id.no_item_t);

		// The empty-state panel starts hidden and is shown either here when no favourites are
		// saved or by onPostExecute when a refresh leaves the list empty.
		no_item_img.setImageResource(R.drawable.empty_favourites);

		no_item_text.setVisibility(View.GONE);
		no_item_t.setVisibility(View.GONE);
		ListView location_list = (ListView) findViewById(R.id.location_list);
		location_list.setVisibility(View.GONE);

		go_to_setting = (ImageView) findViewById(R.id.go_to_setting);
		go_to_setting.setVisibility(View.GONE);

		down = (ImageView) findViewById(R.id.down);
		down.setVisibility(View.GONE);

		location = (TextView) findViewById(R.id.location);
		location.setTextColor(Color.parseColor("#b7b5b1"));
		heart = (ImageView) findViewById(R.id.heart);

		heart.setImageResource(R.drawable.icon_fav_active);

		// Resets the imageForItem flag to false each time this screen is created.
		editor.putBoolean("imageForItem", false);
		editor.commit();

		setting = (ImageView) findViewById(R.id.setting);

		// The location label leads to the deal list screen; finish() removes this screen from the
		// back stack instead of stacking it.
		location.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LooclBuyerStoreMainActivity.this,
						LooclBuyerDealMainActivity.class);
				startActivity(i);
				finish();
			}
		});

		// The settings icon also finishes this screen after starting the settings screen.
		setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LooclBuyerStoreMainActivity.this,
						LooclSettingActivity.class);
				startActivity(i);
				finish();
			}
		});

		looclBuyerListAdapter = new LooclBuyerListAdapter(this,
				R.layout.loocl_buyer_list_item, looclBuyerListItemsOri,
				getApplication());
		list.setAdapter(looclBuyerListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Copies every field of the tapped row into preferences for the next screen to read;
			// the rows may be real deals or store-only placeholders built in onPostExecute.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				editor.putString("buyer_item_detail_name",
						looclBuyerListItemsOri.get(position).dealName);
				editor.putInt("buyer_item_detail_id",
						looclBuyerListItemsOri.get(position).dealId);
				editor.putString("buyer_item_detail_distance",
						looclBuyerListItemsOri.get(position).distance);
				editor.putString("buyer_item_detail_store_name",
						looclBuyerListItemsOri.get(position).store_name);
				editor.putBoolean("buyer_item_detail_isWork",
						looclBuyerListItemsOri.get(position).isWalk);
				editor.putBoolean("buyer_item_detail_isExclusive",
						looclBuyerListItemsOri.get(position).isExclusive);
				editor.putBoolean("buyer_item_detail_isLimit",
						looclBuyerListItemsOri.get(position).isLimit);
				editor.putLong("buyer_item_detail_startedUTime",
						looclBuyerListItemsOri.get(position).startedUTime);
				editor.putLong("buyer_item_detail_finishedUTime",
						looclBuyerListItemsOri.get(position).finishedUTime);
				editor.putInt("buyer_item_detail_storeId",
						looclBuyerListItemsOri.get(position).storeId);
				editor.putInt("buyer_item_detail_category",
						looclBuyerListItemsOri.get(position).category);
				editor.putBoolean("buyer_item_detail_comeFromDealList", true);
				editor.putString("buyer_item_detail_address",
						looclBuyerListItemsOri.get(position).address);
				editor.putBoolean("buyer_item_detail_favourite", true);
				editor.putString("buyer_item_detail_phone",
						looclBuyerListItemsOri.get(position).phone);
				editor.putString("buyer_item_detail_image",
						looclBuyerListItemsOri.get(position).image);
				editor.putString("buyer_item_detail_image_logo",
						looclBuyerListItemsOri.get(position).image_logo);
				editor.putString("buyer_item_detail_image_storefront",
						looclBuyerListItemsOri.get(position).image_storefront);
				editor.putString("buyer_item_detail_lat",
						String.valueOf(looclBuyerListItemsOri.get(position).latlng.latitude));
				editor.putString("buyer_item_detail_lon",
						String.valueOf(looclBuyerListItemsOri.get(position).latlng.longitude));
				editor.putString("buyer_item_detail_type",
						looclBuyerListItemsOri.get(position).type);
				// Two-decimal discount ratio, e.g. a discountValue of 0.25 is stored as "0.25".
				editor.putString("buyer_item_detail_discount_value",
						String.format("%.02f", looclBuyerListItemsOri
								.get(position).discountValue));
				editor.putString("buyer_item_detail_old_price",
						looclBuyerListItemsOri.get(position).old_value);
				editor.putString("buyer_item_detail_now_price",
						looclBuyerListItemsOri.get(position).new_value);
				editor.putString("buyer_item_detail_itemname",
						looclBuyerListItemsOri.get(position).item_name);
				editor.putBoolean("buyer_item_detail_isClaimed",
						looclBuyerListItemsOri.get(position).isClaimed);
				editor.putString("buyer_item_detail_details",
						looclBuyerListItemsOri.get(position).details);

				// Builds the savings label from the deal type: a single percent deal of "20" gives
				// "20%", a single fixed deal of "5" gives "$5", range deals always use a percent,
				// freegift uses the free product value, freecopy uses the item value, and any
				// other type stores an empty string.
				if (looclBuyerListItemsOri.get(position).type.equals("single")) {
					if (looclBuyerListItemsOri.get(position).discount_type
							.equals("%")) {
						editor.putString("buyer_item_detail_save",
								looclBuyerListItemsOri.get(position).discount_amount
										+ "%");
					} else {
						editor.putString("buyer_item_detail_save", "$"
								+ looclBuyerListItemsOri.get(position).discount_amount);
					}
				} else if (looclBuyerListItemsOri.get(position).type
						.equals("range")) {
					editor.putString("buyer_item_detail_save",
							looclBuyerListItemsOri.get(position).discount_amount
									+ "%");
				} else if (looclBuyerListItemsOri.get(position).type
						.equals("freegift")) {
					editor.putString("buyer_item_detail_save", "$"
							+ looclBuyerListItemsOri.get(position).free_product_value);
				} else if (looclBuyerListItemsOri.get(position).type
						.equals("freecopy")) {
					editor.putString("buyer_item_detail_save", "$"
							+ looclBuyerListItemsOri.get(position).item_value);
				} else {
					editor.putString("buyer_item_detail_save", "");
				}

				// All detail keys are committed before the next activity starts.
				editor.commit();

				// Placeholder rows with no active deal open the favourite screen; rows with a deal
				// open the deal detail screen.
				if (looclBuyerListItemsOri.get(position).noActiveDeal) {
					Intent i = new Intent(LooclBuyerStoreMainActivity.this,
							LooclBuyerFavouriteActivity.class);
					startActivity(i);
				} else {
					Intent i = new Intent(LooclBuyerStoreMainActivity.this,
							LooclBuyerListDetailActivity.class);
					startActivity(i);
				}
			}

		});

		// The favourites preference is a JSON array of ints; when it is missing the default "[]"
		// takes the empty branch and shows the empty-state panel without any network call.
		favouriteIds.clear();
		try {
			JSONArray favourites = new JSONArray(preferences.getString(
					"favourites", "[]"));
			if (favourites.length() > 0) {
				for (int i = 0; i < favourites.length(); i++) {
					favouriteIds.add(favourites.getInt(i));
				}
				isFirstTime = true;
				// This dialog is dismissed in onPostExecute only because isFirstTime was set to
				// true just above.
				psDialog = ProgressDialog.show(LooclBuyerStoreMainActivity.this,
						"Message", "Fetching favourite stores, please wait...");
				onRefresh();
			} else {
				// With no favourites, isFirstTime is false so a later swipe refresh will not try
				// to dismiss a dialog that was never shown.
				isFirstTime = false;
				looclBuyerListItemsOri.clear();
				looclStoreListItems.clear();
				looclBuyerListAdapter.notifyDataSetChanged();
				no_item_text.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called both from onCreate and by the swipe gesture; each call starts a new fetch task.
	 */
	@Override
	public void onRefresh() {
		System.gc();
		new UpdateBuyerDealsAsyncTask().execute();
	}

	/**
	 * Main-thread handler that runs the once-per-second row update; refreshRunnable holds the
	 * current tick so it can be removed.
	 */
	Handler refreshHandler = new Handler();
	Runnable refreshRunnable;

	/**
	 * Records the open time, sends the screen-view analytics call and starts the per-second row
	 * refresh.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();
		System.gc();

		// A new tracker on each resume pairs with stopUsingGPS in onPause.
		gpsTracker = new GPSTracker(LooclBuyerStoreMainActivity.this);
		Calendar cal = Calendar.getInstance();
		// Open time is stored in whole seconds, e.g. 12,345 ms becomes 12.
		editor.putLong("AnalyticsDealFavouritesOpenedTime",
				cal.getTimeInMillis() / 1000);
		editor.commit();
		looclApiConnection
				.SendAnalyticsTrack("(Buyer) Favourites List");
		
		{
			// Removing any pending tick before creating a new one keeps only one loop running
			// across repeated resumes.
			if (refreshHandler != null && refreshRunnable != null) {
				refreshHandler.removeCallbacks(refreshRunnable);
			}
			// Updates claim state, countdown, distance and images once per second
			refreshRunnable = new Runnable() {
				@Override
				public void run() {
					Calendar todayCal = Calendar.getInstance();
					// If the stored claim array cannot be parsed, arr stays null and the claim
					// check is skipped for every row this tick.
					JSONArray arr = null;
					try {
						arr = new JSONArray(preferences.getString(
								"claim_deal_local_array", "[]"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					for (int i = 0; i < looclBuyerListItemsOri.size(); i++) {
						if (arr != null) {
							for (int j = 0; j < arr.length(); j++) {
								try {
									// Any deal id in claim_deal_local_array marks the row claimed;
									// a fetch resets that array to "[]" once the server data has
									// been applied.
									if (looclBuyerListItemsOri.get(i).dealId == arr
											.getInt(j)) {
										looclBuyerListItemsOri.get(i).isClaimed = true;
										break;
									}
								} catch (JSONException e) {
									e.printStackTrace();
									break;
								}
							}
						}

						// Deal times are stored in seconds, hence the multiply by 1000; calEnd
						// keeps the deal's end time of day but moves it to today's date, so the
						// countdown runs to that clock time today.
						Calendar calEnd = Calendar.getInstance();
						calEnd.setTimeInMillis(looclBuyerListItemsOri.get(i).finishedUTime * 1000);
						calEnd.set(Calendar.YEAR,
								todayCal.get(Calendar.YEAR));
						calEnd.set(Calendar.MONTH,
								todayCal.get(Calendar.MONTH));
						calEnd.set(Calendar.DAY_OF_MONTH,
								todayCal.get(Calendar.DAY_OF_MONTH));

						Calendar calStart = Calendar.getInstance();
						calStart.setTimeInMillis(looclBuyerListItemsOri.get(i).startedUTime * 1000);
						Calendar calDateEnd = Calendar.getInstance();
						calDateEnd.setTimeInMillis(looclBuyerListItemsOri.get(i).finishedUTime * 1000);

						// Live when now lies between the full start and end timestamps; a start
						// later than now goes to the starts branch, and anything else has already
						// ended.
						if (calStart.getTimeInMillis() / 1000 <= todayCal
								.getTimeInMillis() / 1000
								&& calDateEnd.getTimeInMillis() / 1000 >= todayCal
								.getTimeInMillis() / 1000) {
							// If today's end clock time has passed, diff is zero or below and the
							// row reads Expired even though the deal's end date has not been
							// reached.
							long diff = calEnd.getTimeInMillis() / 1000
									- todayCal.getTimeInMillis() / 1000;
							if (diff > 0) {
								// Splits diff into hours, minutes and seconds, e.g. diff 3725
								// gives 1 hour, remainder 125, 2 minutes, 5 seconds, shown as
								// "Live Now\n01:02:05".
								int hours = (int) diff / 3600;
								if (hours * 3600 > diff) {
									hours = hours - 1;
								}
								int minuteRemainder = (int) diff - (hours * 3600);
								int minutes = (minuteRemainder / 60);
								if (minutes * 60 > minuteRemainder) {
									minutes = minutes - 1;
								}
								int seconds = minuteRemainder - (minutes * 60);
								looclBuyerListItemsOri.get(i).timeText = "Live Now\n"
										+ String.format("%02d", hours)
										+ ":"
										+ String.format("%02d", minutes)
										+ ":"
										+ String.format("%02d", seconds);
								looclBuyerListItemsOri.get(i).timeBackgroundResource = R.drawable.bg_livenow;
							} else {
								looclBuyerListItemsOri.get(i).timeText = "Expired";
								looclBuyerListItemsOri.get(i).timeBackgroundResource = R.drawable.bg_livenow;
							}

						} else if (calStart.getTimeInMillis() / 1000 >= todayCal
								.getTimeInMillis() / 1000) {
							// Today's midnight, with every smaller field cleared so the comparison
							// below covers the whole day.
							Calendar midNightCal = Calendar.getInstance();
							midNightCal.set(Calendar.HOUR_OF_DAY, 0);
							midNightCal.set(Calendar.MINUTE, 0);
							midNightCal.set(Calendar.SECOND, 0);
							midNightCal.set(Calendar.MILLISECOND, 0);

							// Midnight plus 86,400,000 ms minus 1 ms is 23:59:59.999 today, the
							// inclusive end of today.
							Calendar midNightNextDayCal = Calendar
									.getInstance();
							midNightNextDayCal
									.setTimeInMillis(midNightCal
											.getTimeInMillis()
											+ (86400 * 1000) - 1);

							// A start inside today reads "Starts today" with its clock time; any
							// later start, however far off, is labelled "Starts tomorrow".
							if (calStart.getTimeInMillis() / 1000 >= midNightCal
									.getTimeInMillis() / 1000
									&& calStart.getTimeInMillis() / 1000 <= midNightNextDayCal
									.getTimeInMillis() / 1000) {
								looclBuyerListItemsOri.get(i).timeText = "Starts\ntoday\n"
										+ sdfTime.format(calStart.getTime());

								looclBuyerListItemsOri.get(i).timeBackgroundResource = R.drawable.bg_startstoday;
							} else {
								looclBuyerListItemsOri.get(i).timeText = "Starts\ntomorrow\n"
										+ sdfTime.format(calStart.getTime());
								looclBuyerListItemsOri.get(i).timeBackgroundResource = R.drawable.bg_startstomorrow;
							}
						} else {
							// The start and end are both before now, so the deal has ended.
							looclBuyerListItemsOri.get(i).timeText = "Expired";
							looclBuyerListItemsOri.get(i).timeBackgroundResource = R.drawable.bg_livenow;
						}

						// Distance is shown only when the tracker reports it can get a location
						// and neither coordinate equals 0 or 200; otherwise the row reads "---m".
						if (gpsTracker.canGetLocation
								&& gpsTracker.latitude != 200
								&& gpsTracker.latitude != 0
								&& gpsTracker.longitude != 200
								&& gpsTracker.longitude != 0) {
							double lat1 = gpsTracker.latitude;
							double lon1 = gpsTracker.longitude;

							double lat2 = looclBuyerListItemsOri.get(i).latlng.latitude;
							double lon2 = looclBuyerListItemsOri.get(i).latlng.longitude;

							// distanceBetween writes the distance in metres into result[0].
							float[] result = new float[1];
							Location.distanceBetween(lat1, lon1, lat2, lon2,
									result);

							// Over 1000 m shows kilometres to one decimal, e.g. 1500 m gives
							// "1.5km"; up to 1000 m shows whole metres, e.g. 640.4 gives "640m",
							// and only that case sets isWalk.
							if (result[0] > 1000) {
								looclBuyerListItemsOri.get(i).isWalk = false;
								looclBuyerListItemsOri.get(i).distance = String
										.format("%.1f", result[0] / 1000)
										+ "km";
							} else {
								looclBuyerListItemsOri.get(i).isWalk = true;
								looclBuyerListItemsOri.get(i).distance = String
										.format("%.00f", result[0]) + "m";
							}

						} else {
							looclBuyerListItemsOri.get(i).distance = "---m";
						}

						// Once hasImage is true, the tick skips decoding, so the Base64 image
						// stored under seller_store_img_<storeId> is decoded at most once per row.
						if (looclBuyerListItemsOri.get(i).hasImage) {

						} else {

							if (!preferences
									.getString(
											"seller_store_img_"
													+ String.valueOf(
															looclBuyerListItemsOri
																	.get(i).storeId),
											"").equals("")) {
								byte[] imgbyte = Base64.decode(preferences
										.getString(
												"seller_store_img_"
														+ String.valueOf(looclBuyerListItemsOri
																.get(i).storeId),
												"").getBytes(), Base64.DEFAULT);
								Bitmap bitmap = BitmapFactory
										.decodeStream(new ByteArrayInputStream(
												imgbyte));
								looclBuyerListItemsOri.get(i).dealImage = bitmap;
								looclBuyerListItemsOri.get(i).hasImage = true;
							}
						}
					}

					// One adapter notification per tick redraws all rows, and the runnable reposts
					// itself so the loop continues until removeCallbacks in onResume or onPause.
					looclBuyerListAdapter.notifyDataSetChanged();
					refreshHandler.postDelayed(this, 1000);
				}
			};
			// Zero delay runs the first tick on the next pass of the main loop, so rows are
			// updated at once instead of a second later.
			refreshHandler.postDelayed(refreshRunnable, 0);
		}
	}

	/**
	 * Stores the close time in seconds and then sends the analytics update; onPause calls it each
	 * time the screen goes to the background.
	 */
	void createEndAndSend() {
		Calendar cal = Calendar.getInstance();
		editor.putLong("AnalyticsDealFavouritesClosedTime",
				cal.getTimeInMillis() / 1000);
		editor.commit();
		analyticsUpdate();
	}

	/**
	 * Posts a zero-delay runnable on the main thread that starts AnalyticsUpdateAsyncTask.
	 */
	void analyticsUpdate() {
		Handler update_handler = new Handler();
		Runnable update_runnable = new Runnable() {
			@Override
			public void run() {
				new AnalyticsUpdateAsyncTask().execute();
			}
		};
		update_handler.postDelayed(update_runnable, 0);
	}

	/**
	 * Back finishes this screen and still passes the key on to the default handling.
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
	 * Stops the per-second tick and GPS so neither runs while the screen is not visible, and sends
	 * the close-time analytics.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
		createEndAndSend();
		if (refreshHandler != null && refreshRunnable != null) {
			refreshHandler.removeCallbacks(refreshRunnable);
		}

		gpsTracker.stopUsingGPS();
	}

	/**
	 * Formats start times as a 12-hour clock, e.g. 14:05 becomes "02:05 PM"; Locale.US fixes the
	 * AM/PM text.
	 */
	final SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a",
			Locale.US);

	/**
	 * Orders rows by distanceValue, smallest first, by comparing the boxed floats.
	 */
	public class DistanceComparator implements
			Comparator<LooclBuyerListItem> {
		@Override
		public int compare(LooclBuyerListItem arg0, LooclBuyerListItem arg1) {
			return ((Float) arg0.distanceValue)
					.compareTo((Float) arg1.distanceValue);
		}
	}

	/**
	 * Fetches favourite deals in the background, then rebuilds the row list on the UI thread from
	 * the cached deal JSON and the locally stored favourite stores.
	 */
	class UpdateBuyerDealsAsyncTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Status code from GetAllDealsFav; it is written in doInBackground and read in
		 * onPostExecute, because doInBackground always returns null.
		 */
		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.GetAllDealsFav();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			swipeLayout.setRefreshing(false);
			// Only the first fetch from onCreate has a progress dialog to close.
			if (isFirstTime) {
				psDialog.dismiss();
			}
			isFirstTime = false;
			// 0 shows a connection error toast, 1 or 3 rebuild the list, and 2 shows the stored
			// GetAllDealsFav string as the toast text; other codes change nothing.
			if (loginResult == 0) {
				Toast.makeText(
						LooclBuyerStoreMainActivity.this,
						"Internet connection error. Please connect to 3G or WiFi to use this feature.",
						Toast.LENGTH_SHORT).show();
			} else if (loginResult == 1 || loginResult == 3) {
				// Rows are rebuilt from scratch: the deal rows are collected first, then reduced
				// to one row per store further down.
				looclBuyerListItemsOri.clear();
				looclStoreListItems.clear();
				looclStoreListItems = looclApiConnection
						.GetStoreDataFromLocalForFav();

				// Parses the deals array out of the JSON that the GetAllDealsFav preference holds.
				String strResult = preferences.getString("GetAllDealsFav", "");

				JSONObject resultJSONObjectOri;
				try {
					resultJSONObjectOri = new JSONObject(strResult);
					JSONArray strResult2 = new JSONArray(
							resultJSONObjectOri.getString("deals"));

					for (int i = 0; i < strResult2.length(); i++) {
						JSONObject resultJSONObject = strResult2
								.getJSONObject(i);

						// Each deal's JSON is saved under GetSingleDeal_<id> and committed before
						// GetSingleDealItemFromId is asked for the same id.
						editor.putString("GetSingleDeal_"
								+ String.valueOf(resultJSONObject.getInt("id")),
								strResult2.getJSONObject(i).toString());
						editor.commit();

						List<LooclSellerListItem> looclSellerListItem1 = looclApiConnection
								.GetSingleDealItemFromId(String
										.valueOf(resultJSONObject.getInt("id")));

						// Each seller item becomes a buyer row; the row is kept only if some
						// favourite store lists its deal id.
						if (looclSellerListItem1.size() > 0) {
							for (int ss = 0; ss < looclSellerListItem1.size(); ss++) {
								LooclBuyerListItem looclBuyerListItem1 = looclDataStructure.new LooclBuyerListItem();
								looclBuyerListItem1.dealId = looclSellerListItem1
										.get(ss).dealId;
								looclBuyerListItem1.isClaimed = looclSellerListItem1
										.get(ss).isClaimed;
								looclBuyerListItem1.dealImage = looclSellerListItem1
										.get(ss).dealImage;
								looclBuyerListItem1.dealName = looclSellerListItem1
										.get(ss).dealName;
								looclBuyerListItem1.startedUTime = looclSellerListItem1
										.get(ss).start_time;
								looclBuyerListItem1.finishedUTime = looclSellerListItem1
										.get(ss).finishedUTime;
								looclBuyerListItem1.isExclusive = looclSellerListItem1
										.get(ss).isExclusive;
								looclBuyerListItem1.isLimit = looclSellerListItem1
										.get(ss).isLimit;
								looclBuyerListItem1.image = looclSellerListItem1
										.get(ss).image;
								looclBuyerListItem1.hasImage = looclSellerListItem1
										.get(ss).hasImage;
								looclBuyerListItem1.isLive = looclSellerListItem1
										.get(ss).isLive;

								looclBuyerListItem1.type = looclSellerListItem1
										.get(ss).type;
								looclBuyerListItem1.item_name = looclSellerListItem1
										.get(ss).item_name;
								looclBuyerListItem1.item_value = looclSellerListItem1
										.get(ss).item_value;
								looclBuyerListItem1.minimum_amount = looclSellerListItem1
										.get(ss).minimum_amount;
								looclBuyerListItem1.discount_amount = looclSellerListItem1
										.get(ss).discount_amount;
								looclBuyerListItem1.discount_type = looclSellerListItem1
										.get(ss).discount_type;
								looclBuyerListItem1.original_price = looclSellerListItem1
										.get(ss).original_price;
								looclBuyerListItem1.free_product = looclSellerListItem1
										.get(ss).free_product;
								looclBuyerListItem1.free_product_value = looclSellerListItem1
										.get(ss).free_product_value;
								looclBuyerListItem1.paid_product = looclSellerListItem1
										.get(ss).paid_product;
								looclBuyerListItem1.paid_product_value = looclSellerListItem1
										.get(ss).paid_product_value;
								looclBuyerListItem1.old_value = looclSellerListItem1
										.get(ss).old_value;
								looclBuyerListItem1.new_value = looclSellerListItem1
										.get(ss).new_value;
								looclBuyerListItem1.details = looclSellerListItem1
										.get(ss).details;

								// Works out discountValue as the saved fraction: single percent
								// "20" gives 0.2, a single fixed discount of 5 on 25 gives 0.2, a
								// zero original price gives 1, range uses percent/100, freegift 10
								// free with 30 paid gives 0.25, and freecopy with minimum 3 gives
								// 1/4 = 0.25.
								if (looclBuyerListItem1.type.equals("single")) {
									if (looclBuyerListItem1.discount_type
											.equals("%")) {
										looclBuyerListItem1.discountValue = Double
												.valueOf(looclBuyerListItem1.discount_amount) / 100;
									} else {
										if (Double
												.valueOf(looclBuyerListItem1.original_price) == 0) {
											looclBuyerListItem1.discountValue = 1;
										} else {
											looclBuyerListItem1.discountValue = Double
													.valueOf(looclBuyerListItem1.discount_amount)
													/ Double.valueOf(looclBuyerListItem1.original_price);
										}
									}
								} else if (looclBuyerListItem1.type
										.equals("range")) {
									looclBuyerListItem1.discountValue = Double
											.valueOf(looclBuyerListItem1.discount_amount) / 100;
								} else if (looclBuyerListItem1.type
										.equals("freegift")) {
									looclBuyerListItem1.discountValue = Double
											.valueOf(looclBuyerListItem1.free_product_value)
											/ (Double
													.valueOf(looclBuyerListItem1.free_product_value) + Double
													.valueOf(looclBuyerListItem1.paid_product_value));
								} else if (looclBuyerListItem1.type
										.equals("freecopy")) {
									looclBuyerListItem1.discountValue = 1.0 / (Double
											.valueOf(looclBuyerListItem1.minimum_amount) + 1);
								}

								// Finds the first store whose all_deals array contains this deal
								// id as a string; that store supplies the category, location and
								// contact fields, and the row is added once and the search stops.
								boolean include = false;
								for (int k = 0; k < looclStoreListItems.size(); k++) {
									JSONArray all_deals = new JSONArray(
											looclStoreListItems.get(k).all_deals);

									for (int j = 0; j < all_deals.length(); j++) {
										String dealId = all_deals.getString(j);
										if (dealId.equals(String
												.valueOf(looclBuyerListItem1.dealId))) {
											include = true;
											break;
										}
									}

									// Categories map to 0 through 9 in this fixed order; an
									// unlisted category leaves the row's category as it was.
									if (include) {
										if (looclStoreListItems.get(k).product_category
												.equals("food_and_beverage")) {
											looclBuyerListItem1.category = 0;
										} else if (looclStoreListItems.get(k).product_category
												.equals("health_and_beauty")) {
											looclBuyerListItem1.category = 1;
										} else if (looclStoreListItems.get(k).product_category
												.equals("entertainment")) {
											looclBuyerListItem1.category = 2;
										} else if (looclStoreListItems.get(k).product_category
												.equals("automotive")) {
											looclBuyerListItem1.category = 3;
										} else if (looclStoreListItems.get(k).product_category
												.equals("electronics")) {
											looclBuyerListItem1.category = 4;
										} else if (looclStoreListItems.get(k).product_category
												.equals("fashion")) {
											looclBuyerListItem1.category = 5;
										} else if (looclStoreListItems.get(k).product_category
												.equals("home_and_garden")) {
											looclBuyerListItem1.category = 6;
										} else if (looclStoreListItems.get(k).product_category
												.equals("sports")) {
											looclBuyerListItem1.category = 7;
										} else if (looclStoreListItems.get(k).product_category
												.equals("toys_and_children")) {
											looclBuyerListItem1.category = 8;
										} else if (looclStoreListItems.get(k).product_category
												.equals("general_department")) {
											looclBuyerListItem1.category = 9;
										}

										looclBuyerListItem1.store_name = looclStoreListItems
												.get(k).store_name;
										looclBuyerListItem1.latlng = looclStoreListItems
												.get(k).latlng;
										looclBuyerListItem1.storeId = looclStoreListItems
												.get(k).id;
										looclBuyerListItem1.image_logo = looclStoreListItems
												.get(k).image_logo;
										looclBuyerListItem1.image_storefront = looclStoreListItems
												.get(k).image_storefront;
										looclBuyerListItem1.address = looclStoreListItems
												.get(k).address;
										looclBuyerListItem1.phone = looclStoreListItems
												.get(k).phone_number;
										// The row's image is set to the store front image,
										// replacing the one copied from the deal.
										looclBuyerListItem1.image = looclStoreListItems
												.get(k).image_storefront;

										looclBuyerListItemsOri
												.add(looclBuyerListItem1);
										break;
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					// A JSON error stops the parse, keeping the rows built so far, and commits
					// whatever cached deals were already put.
					e.printStackTrace();
					editor.commit();
				}

				// Walks the stores in their stored order so the final list has exactly one row per
				// favourite store.
				List<LooclBuyerListItem> looclBuyerListItemsNew = new ArrayList<LooclBuyerListItem>();

				for (int i = 0; i < looclStoreListItems.size(); i++) {
					boolean has = false;
					// Only the first deal row found for a store is kept; any other deals for the
					// same store are dropped.
					for (int j = 0; j < looclBuyerListItemsOri.size(); j++) {
						if (looclStoreListItems.get(i).id == looclBuyerListItemsOri
								.get(j).storeId) {
							has = true;

							// hasImage follows whether a non-empty Base64 image is stored under
							// seller_store_img_<storeId>.
							if (!preferences.getString(
									"seller_store_img_"
											+ String.valueOf(looclBuyerListItemsOri
													.get(j).storeId), "")
									.equals("")) {
								looclBuyerListItemsOri.get(j).hasImage = true;
							} else {
								looclBuyerListItemsOri.get(j).hasImage = false;
							}

							looclBuyerListItemsOri.get(j).isFavouritePage = true;
							looclBuyerListItemsOri.get(j).noActiveDeal = false;
							looclBuyerListItemsNew.add(looclBuyerListItemsOri
									.get(j));
							break;
						}
					}
					// A store with no matching deal row gets a placeholder with store fields only
					// and noActiveDeal set, which sends a tap to the favourite screen.
					if (has == false) {
						LooclBuyerListItem looclBuyerListItem1 = looclDataStructure.new LooclBuyerListItem();
						looclBuyerListItem1.isFavouritePage = true;
						if (looclStoreListItems.get(i).product_category
								.equals("food_and_beverage")) {
							looclBuyerListItem1.category = 0;
						} else if (looclStoreListItems.get(i).product_category
								.equals("health_and_beauty")) {
							looclBuyerListItem1.category = 1;
						} else if (looclStoreListItems.get(i).product_category
								.equals("entertainment")) {
							looclBuyerListItem1.category = 2;
						} else if (looclStoreListItems.get(i).product_category
								.equals("automotive")) {
							looclBuyerListItem1.category = 3;
						} else if (looclStoreListItems.get(i).product_category
								.equals("electronics")) {
							looclBuyerListItem1.category = 4;
						} else if (looclStoreListItems.get(i).product_category
								.equals("fashion")) {
							looclBuyerListItem1.category = 5;
						} else if (looclStoreListItems.get(i).product_category
								.equals("home_and_garden")) {
							looclBuyerListItem1.category = 6;
						} else if (looclStoreListItems.get(i).product_category
								.equals("sports")) {
							looclBuyerListItem1.category = 7;
						} else if (looclStoreListItems.get(i).product_category
								.equals("toys_and_children")) {
							looclBuyerListItem1.category = 8;
						} else if (looclStoreListItems.get(i).product_category
								.equals("general_department")) {
							looclBuyerListItem1.category = 9;
						}

						looclBuyerListItem1.store_name = looclStoreListItems
								.get(i).store_name;
						looclBuyerListItem1.latlng = looclStoreListItems
								.get(i).latlng;
						looclBuyerListItem1.storeId = looclStoreListItems
								.get(i).id;
						looclBuyerListItem1.image_logo = looclStoreListItems
								.get(i).image_logo;
						looclBuyerListItem1.image_storefront = looclStoreListItems
								.get(i).image_storefront;
						looclBuyerListItem1.address = looclStoreListItems
								.get(i).address;
						looclBuyerListItem1.phone = looclStoreListItems.get(i).phone_number;
						looclBuyerListItem1.image = looclStoreListItems
								.get(i).image_storefront;

						looclBuyerListItem1.noActiveDeal = true;

						if (!preferences.getString(
								"seller_store_img_"
										+ String.valueOf(looclBuyerListItem1.storeId),
								"").equals("")) {
							looclBuyerListItem1.hasImage = true;
						} else {
							looclBuyerListItem1.hasImage = false;
						}

						looclBuyerListItemsNew.add(looclBuyerListItem1);
					}
				}

				// Refills the adapter's own list in place with the one-row-per-store result.
				looclBuyerListItemsOri.clear();
				looclBuyerListItemsOri.addAll(looclBuyerListItemsNew);

				// Clears the local claim array now that claim state comes from the fresh fetch.
				editor.putString("claim_deal_local_array", "[]");
				editor.commit();

				// Sorting by distance is skipped for zero or one row, where order cannot change.
				if(looclBuyerListItemsOri.size() > 1) {
					Collections.sort(looclBuyerListItemsOri,
							new DistanceComparator());
				}
				looclBuyerListAdapter.notifyDataSetChanged();
			} else if (loginResult == 2) {
				// For code 2 the stored GetAllDealsFav string is shown as the message.
				Toast.makeText(LooclBuyerStoreMainActivity.this,
						preferences.getString("GetAllDealsFav", ""),
						Toast.LENGTH_SHORT).show();
			}

			// Runs for every result code, so the empty-state panel matches whatever the list now
			// holds, even after an error.
			if(looclBuyerListItemsOri.size() > 0) {
				no_item_text.setVisibility(View.GONE);
			} else {
				no_item_text.setVisibility(View.VISIBLE);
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
	 * Sends the favourites analytics call in the background; the outcome is only printed and never
	 * shown to the user.
	 */
	class AnalyticsUpdateAsyncTask extends AsyncTask<String, Integer, Integer> {

		int loginResult = 0;

		@Override
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.AnalyticsFavourites();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (loginResult == 0) {
				System.out.println("AnalyticsUpdateAsyncTask Fail!");
			} else if (loginResult == 1 || loginResult == 3) {
				System.out.println("AnalyticsUpdateAsyncTask Succeed!");
			} else if (loginResult == 2) {
				System.out.println("AnalyticsUpdateAsyncTask Fail!");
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
