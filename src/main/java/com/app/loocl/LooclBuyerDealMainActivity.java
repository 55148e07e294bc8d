/*
 * Shows a buyer the deals near a chosen location in a pull-to-refresh list, with a drop-down of
 * locations ("near me", an optional home entry, then saved locations) that sets the
 * "deal_lat"/"deal_lon" preferences before each load. onCreate wires the views and listeners and
 * calls onRefresh. Until a location list has loaded, onRefresh runs GetLocationAsyncTask, which
 * then starts UpdateBuyerDealsAsyncTask; that task rebuilds the deal list from the stored JSON,
 * matches each deal to a store, then sorts and filters the list. While the screen is resumed, a
 * runnable repeats every second to update countdowns, distances, claimed flags and cached images,
 * and it reloads when a deal has expired. State passes to other screens through the shared
 * SharedPreferences editor, and onPause stops the timer and sends analytics.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.loocl.LooclDataStructure.LooclBuyerListItem;
import com.app.loocl.LooclDataStructure.LooclSellerListItem;
import com.app.loocl.LooclDataStructure.LooclStoreListItem;
import com.app.loocl.LooclDataStructure.PostcodeItem;
import com.app.loocl.notused.LooclLoginActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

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

/**
 * Implements OnRefreshListener so the swipe gesture, a location pick and the timer's expiry check
 * all reload through the same onRefresh.
 */
public class LooclBuyerDealMainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Holds this activity for use as a Context inside the anonymous listeners and dialogs.
	 */
	Activity activity;

	LooclApiConnection looclApiConnection;

	ProgressDialog psDialog;
	
	String finalEmail = "";
	String finalPsd = "";
	/**
	 * Deals shown by the list adapter. The adapter holds this same list object, so it is cleared
	 * and refilled in place, never replaced, and each change is followed by notifyDataSetChanged.
	 */
	List<LooclBuyerListItem> looclBuyerListItemsOri = new ArrayList<LooclBuyerListItem>();
	SwipeRefreshLayout swipeLayout;
	ListView location_list;
	LooclBuyerListAdapter looclBuyerListAdapter;
	LooclBuyerNearByListAdapter looclBuyerNearByListAdapter;
	/**
	 * Store data used to attach a store name, position, images, contact details and category to
	 * each deal; it is reassigned on each successful load and is not held by any adapter.
	 */
	List<LooclStoreListItem> looclStoreListItems = new ArrayList<LooclStoreListItem>();
	/**
	 * Entries of the location drop-down. Once the location task has succeeded, index 0 is the
	 * nearMe object itself, so position 0 is treated as near me wherever a position is checked.
	 */
	List<PostcodeItem> looclLocationListItems = new ArrayList<PostcodeItem>();
	LooclDataStructure looclDataStructure = new LooclDataStructure();

	RelativeLayout no_item_text;
	TextView no_item_t;
	ImageView no_item_img;
	ImageView go_to_setting;
	ImageView heart;
	ImageView setting;
	ImageView down;
	TextView location;

	/**
	 * nearMe holds the device position. Every position check in this class treats a latitude or
	 * longitude equal to 200.0 or 0.0 as no position known.
	 */
	PostcodeItem nearMe = looclDataStructure.new PostcodeItem();
	/**
	 * Set to the entry flagged isHome when the location list loads; it is the starting choice when
	 * the map has no device position.
	 */
	PostcodeItem home = looclDataStructure.new PostcodeItem();

	
	/**
	 * True while the location drop-down is shown; the header text toggles it and picking an entry
	 * resets it.
	 */
	boolean listOpened = false;
	/**
	 * Set only after a successful location fetch; until then each refresh fetches locations before
	 * loading deals.
	 */
	boolean gotLocation = false;
	/**
	 * When true, a deal load needs a known nearMe; with none, the load is skipped and gets result
	 * 4.
	 */
	boolean isNearMeSelected = false;
	/**
	 * Set when neither a device position nor a home location was available at the first load, so
	 * the deal task opens the location menu once instead of showing the empty message.
	 */
	boolean unableToGetLocationAtFirstTime = false;
	
	AnimationSet animationSet;
	ScaleAnimation scaleAnimation;
	
	/**
	 * Static, so every instance shares the preferences and editor, and each onCreate reassigns
	 * them.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	
	/**
	 * Formats deal start times for the labels; for example, a start at 15:05 gives "03:05 PM".
	 */
	final SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.US);
	
	/**
	 * In this class the map is read only for the position of its my-location layer.
	 */
	GoogleMap mGoogleMap;
	MapFragment mapFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_buyer_list);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		activity = this;

		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
		editor = preferences.edit();

		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

		nearMe.text = "near me";
		nearMe.isNearMe = true;

		// Clears coordinates left from earlier use, so no load runs for an old position before a
		// location is picked.
		editor.putString("deal_lat", "");
		editor.putString("deal_lon", "");
		editor.commit();

		looclApiConnection = new LooclApiConnection(getApplication());

		swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

		ListView list = (ListView) findViewById(R.id.list);
		no_item_text = (RelativeLayout) findViewById(R.id.no_item_text);
		no_item_t = (TextView) findViewById(R.id.no_item_t);
		no_item_img = (ImageView) findViewById(R.id.no_item_img);
		go_to_setting = (ImageView) findViewById(R.id.go_to_setting);
		heart = (ImageView) findViewById(R.id.heart);
		setting = (ImageView) findViewById(R.id.setting);
		down = (ImageView) findViewById(R.id.down);
		location = (TextView) findViewById(R.id.location);
		location_list = (ListView) findViewById(R.id.location_list);
		location_list.setVisibility(View.GONE);
		
        animationSet = new AnimationSet(true);
		// Scales the width from full to zero and back, pivoting on the horizontal centre and
		// bottom edge, each half taking 500 ms with no end; it runs on the empty-state image while
		// deals are searched for and is cleared when the load finishes.
		scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		scaleAnimation.setDuration(500);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		animationSet.addAnimation(scaleAnimation);

		no_item_text.setVisibility(View.VISIBLE);
		
		editor.putBoolean("imageForItem", true);
		editor.commit();
		
		// Opens the system location settings; this code makes the button visible only when near me
		// is chosen and no position is known.
		go_to_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dialogIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(dialogIntent);
			}

		});

		// Tapping the location text shows or hides the drop-down and flips the arrow icon to
		// match.
		location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				listOpened = !listOpened;
				if(listOpened){
					location_list.setVisibility(View.VISIBLE);
					down.setImageResource(R.drawable.icon_uparrow);
				}else{
					location_list.setVisibility(View.GONE);
					down.setImageResource(R.drawable.icon_downarrow);
				}

			}

		});
		
		heart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In preview mode a login prompt replaces navigation. The value stored under
				// preview_mode_next_page (1 here, 2 for settings, 3 for a deal) records which
				// action led to the login screen.
				if(preferences.getBoolean("preview_mode", false)){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setCancelable(false);
					alertDialog.setTitle("Loocl");
					alertDialog.setMessage("To view further details of this deal and to take advantage of this great offer, please sign-up or log-in using an existing account.");
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							editor.putString("preview_mode_next_page", "1");
							editor.commit();

							Intent i = new Intent(activity, LooclLoginActivity.class);
							startActivity(i);
						}
					});
					alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}else{

					// Switches to the store list and finishes this screen, so the back key does
					// not return here.
					Intent i = new Intent(activity, LooclBuyerStoreMainActivity.class);
					startActivity(i);
					finish();
					System.gc();
				}
			}

		});
		
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(preferences.getBoolean("preview_mode", false)){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setCancelable(false);
					alertDialog.setTitle("Loocl");
					alertDialog.setMessage("To view further details of this deal and to take advantage of this great offer, please sign-up or log-in using an existing account.");
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							editor.putString("preview_mode_next_page", "2");
							editor.commit();

							Intent i = new Intent(activity, LooclLoginActivity.class);
							startActivity(i);
						}
					});
					alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}else{

					Intent i = new Intent(activity, LooclSettingActivity.class);
					startActivity(i);
					finish();
					System.gc();
				}
			}

		});
		
		looclBuyerNearByListAdapter = new LooclBuyerNearByListAdapter(activity, R.layout.loocl_list_item_location, looclLocationListItems);
		location_list.setAdapter(looclBuyerNearByListAdapter);
		// A pick marks only the tapped entry as selected, closes the menu, writes the entry's
		// coordinates as the deal position and reloads.
		location_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				listOpened = false;
				int i;
				for(i=0;i<looclLocationListItems.size();i++){
					looclLocationListItems.get(i).isSelected = false;
				}
				looclLocationListItems.get(position).isSelected = true;
				looclBuyerNearByListAdapter.notifyDataSetChanged();
				location_list.setVisibility(View.GONE);
				down.setImageResource(R.drawable.icon_downarrow);

				location.setText(looclLocationListItems.get(position).text);
				
				editor.putString("deal_lat",String.valueOf(looclLocationListItems.get(position).lat));
				editor.putString("deal_lon",String.valueOf(looclLocationListItems.get(position).lon));
				editor.commit();
				// Position 0 is near me. A known nearMe overrides the stored coordinates;
				// otherwise the map's current position is used if it has one, and with neither the
				// coordinates are cleared. isNearMeSelected is then set, so the next load requires
				// a known nearMe.
				if(position==0){
					if(nearMe.lat!=200.0 && nearMe.lat!=0.0 && nearMe.lon!=200.0 && nearMe.lon!=0.0){
						looclLocationListItems.get(0).lat = nearMe.lat;
						looclLocationListItems.get(0).lon = nearMe.lon;

						editor.putString("deal_lat",String.valueOf(nearMe.lat));
						editor.putString("deal_lon",String.valueOf(nearMe.lon));
						editor.commit();
					}else{
						if(  mGoogleMap!=null 
								&& mGoogleMap.isMyLocationEnabled() 
								&& mGoogleMap.getMyLocation() != null){
							nearMe.lat = mGoogleMap.getMyLocation().getLatitude();
							nearMe.lon = mGoogleMap.getMyLocation().getLongitude();
							looclLocationListItems.get(0).lat = mGoogleMap.getMyLocation().getLatitude();
							looclLocationListItems.get(0).lon = mGoogleMap.getMyLocation().getLongitude();

							editor.putString("deal_lat",String.valueOf(mGoogleMap.getMyLocation().getLatitude()));
							editor.putString("deal_lon",String.valueOf(mGoogleMap.getMyLocation().getLongitude()));
							editor.commit();
						}else{
							editor.putString("deal_lat", "");
							editor.putString("deal_lon", "");
							editor.commit();
						}
					}
					isNearMeSelected = true;
				}else{
					isNearMeSelected = false;
				}
				// Reloads the deals for the new choice.
				onRefresh();
			}
		});
		

		looclBuyerListAdapter = new LooclBuyerListAdapter(activity,R.layout.loocl_buyer_list_item, looclBuyerListItemsOri, getApplication());
		list.setAdapter(looclBuyerListAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The Intent started below carries no extras; the tapped deal is passed only
				// through these buyer_item_detail_* preferences, which are committed before the
				// activity starts.
				editor.putString("buyer_item_detail_name", looclBuyerListItemsOri.get(position).dealName);
				editor.putInt("buyer_item_detail_id", looclBuyerListItemsOri.get(position).dealId);
				editor.putString("buyer_item_detail_distance", looclBuyerListItemsOri.get(position).distance);
				editor.putString("buyer_item_detail_store_name", looclBuyerListItemsOri.get(position).store_name);
				editor.putBoolean("buyer_item_detail_isWork", looclBuyerListItemsOri.get(position).isWalk);
				editor.putBoolean("buyer_item_detail_isExclusive", looclBuyerListItemsOri.get(position).isExclusive);
				editor.putBoolean("buyer_item_detail_isLimit", looclBuyerListItemsOri.get(position).isLimit);
				editor.putLong("buyer_item_detail_startedUTime", looclBuyerListItemsOri.get(position).startedUTime);
				editor.putLong("buyer_item_detail_finishedUTime", looclBuyerListItemsOri.get(position).finishedUTime);
				editor.putInt("buyer_item_detail_storeId", looclBuyerListItemsOri.get(position).storeId);
				editor.putInt("buyer_item_detail_category", looclBuyerListItemsOri.get(position).category);
				editor.putBoolean("buyer_item_detail_comeFromDealList", true);
				editor.putString("buyer_item_detail_address", looclBuyerListItemsOri.get(position).address);
				editor.putBoolean("buyer_item_detail_favourite", looclBuyerListItemsOri.get(position).isFavourite);
				editor.putString("buyer_item_detail_phone", looclBuyerListItemsOri.get(position).phone);
				editor.putString("buyer_item_detail_image", looclBuyerListItemsOri.get(position).image);
				editor.putString("buyer_item_detail_image_logo", looclBuyerListItemsOri.get(position).image_logo);
				editor.putString("buyer_item_detail_image_storefront", looclBuyerListItemsOri.get(position).image_storefront);
				editor.putString("buyer_item_detail_lat", String.valueOf(looclBuyerListItemsOri.get(position).latlng.latitude));
				editor.putString("buyer_item_detail_lon", String.valueOf(looclBuyerListItemsOri.get(position).latlng.longitude));
				editor.putString("buyer_item_detail_type", looclBuyerListItemsOri.get(position).type);
				// discountValue is a fraction, so 0.25 is stored as "0.25".
				editor.putString("buyer_item_detail_discount_value", String.format("%.02f",looclBuyerListItemsOri.get(position).discountValue));
				editor.putString("buyer_item_detail_old_price", looclBuyerListItemsOri.get(position).old_value);
				editor.putString("buyer_item_detail_now_price", looclBuyerListItemsOri.get(position).new_value);
				editor.putString("buyer_item_detail_itemname", looclBuyerListItemsOri.get(position).item_name);
				editor.putBoolean("buyer_item_detail_isClaimed", looclBuyerListItemsOri.get(position).isClaimed);
				editor.putString("buyer_item_detail_details", looclBuyerListItemsOri.get(position).details);
				
				// Builds the savings text by deal type. A percent single deal with discount_amount
				// 20 gives "20%" and a fixed one gives "$20"; a range deal uses percent, a free
				// gift shows free_product_value and a free copy shows item_value. Any other type
				// stores an empty string.
				if(looclBuyerListItemsOri.get(position).type.equals("single")){
					if(looclBuyerListItemsOri.get(position).discount_type.equals("%")){
						editor.putString("buyer_item_detail_save", looclBuyerListItemsOri.get(position).discount_amount+"%");
					}else{
						editor.putString("buyer_item_detail_save", "$"+looclBuyerListItemsOri.get(position).discount_amount);
					}
				}else if(looclBuyerListItemsOri.get(position).type.equals("range")){
					editor.putString("buyer_item_detail_save", looclBuyerListItemsOri.get(position).discount_amount+"%");
				}else if(looclBuyerListItemsOri.get(position).type.equals("freegift")){
					editor.putString("buyer_item_detail_save", "$"+looclBuyerListItemsOri.get(position).free_product_value);
				}else if(looclBuyerListItemsOri.get(position).type.equals("freecopy")){
					editor.putString("buyer_item_detail_save", "$"+looclBuyerListItemsOri.get(position).item_value);
				}else{
					editor.putString("buyer_item_detail_save", "");
				}

				editor.commit();

				if(preferences.getBoolean("preview_mode", false)){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setCancelable(false);
					alertDialog.setTitle("Loocl");
					alertDialog.setMessage("To view further details of this deal and to take advantage of this great offer, please sign-up or log-in using an existing account.");
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							editor.putString("preview_mode_next_page", "3");
							editor.commit();

							Intent i = new Intent(activity, LooclLoginActivity.class);
							startActivity(i);
						}
					});
					alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}else{
					Intent i = new Intent(activity, LooclBuyerListDetailActivity.class);
					startActivity(i);
				}

			}
		});
		
		

		// The analytics flag is reset here, and each onRefresh sets it to true.
		editor.putBoolean("AnalyticsNearbyDealsRefreshed", false);
		editor.commit();

		// The map is fetched before the first refresh so the location task can read the device
		// position from it.
		UpdateMapIfNeeded();
		onRefresh();
	}

	@Override
	public void onRefresh() {
		
		System.gc();
		
		swipeLayout.setRefreshing(true);
		
		// When near me is active, the map's latest position replaces nearMe and the stored
		// coordinates before loading.
		if(isNearMeSelected 
				&& mGoogleMap!=null 
				&& mGoogleMap.isMyLocationEnabled() 
				&& mGoogleMap.getMyLocation() != null){
			nearMe.lat = mGoogleMap.getMyLocation().getLatitude();
			nearMe.lon = mGoogleMap.getMyLocation().getLongitude();
			
			editor.putString("deal_lat", String.valueOf(nearMe.lat));
			editor.putString("deal_lon", String.valueOf(nearMe.lon));
			editor.commit();
		}
		
		// The searching text and pulsing image stay until the deal task's onPostExecute clears the
		// animation.
		no_item_t.setText("Searching for deals close by...");
		no_item_img.startAnimation(animationSet);
		go_to_setting.setVisibility(View.GONE);

		editor.putBoolean("AnalyticsNearbyDealsRefreshed", true);
		editor.commit();
		
		// Until a location list has loaded, only the location task is started here, and it starts
		// the deal load itself; after that, only the deal load runs.
		if(!gotLocation){
			new GetLocationAsyncTask().execute();
		}else{
			new UpdateBuyerDealsAsyncTask().execute();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also leaves preview mode before closing the screen; the key event is still passed
		// to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			System.gc();

			editor.putBoolean("preview_mode", false);
			editor.commit();
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LooclApplication.activityResumed();
		
		System.gc();
		
		UpdateMapIfNeeded();

		Calendar cal = Calendar.getInstance();

		// The open time is stored in whole seconds; onPause stores the close time the same way
		// before analytics are sent.
		editor.putLong("AnalyticsNearbyDealsOpenedTime", cal.getTimeInMillis()/1000);
		editor.commit();

		looclApiConnection.SendAnalyticsTrack("(Buyer) Nearby Deals");



		// Removes a timer left from an earlier resume, so only one once-a-second loop runs.
		if(refreshHandler!=null && refreshRunnable!=null)
			refreshHandler.removeCallbacks(refreshRunnable);

		// Updates countdowns, distances and cached images once a second
		refreshRunnable = new Runnable() {
			@Override
			public void run() {

				// Keeps nearMe in step with the map on each tick, so distances follow the device
				// even when near me is not selected.
				if(  mGoogleMap!=null 
						&& mGoogleMap.isMyLocationEnabled() 
						&& mGoogleMap.getMyLocation() != null){
					nearMe.lat = mGoogleMap.getMyLocation().getLatitude();
					nearMe.lon = mGoogleMap.getMyLocation().getLongitude();
				}

				boolean needRefresh = false;
				Calendar calendar = Calendar.getInstance();
				// Deal ids claimed locally are read on each tick. A parse failure leaves arr null
				// and skips the claimed check; a successful reload resets the array to empty.
				JSONArray arr = null;
				try {
					arr = new JSONArray(preferences.getString("claim_deal_local_array", "[]"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				for (int k=0;k<looclBuyerListItemsOri.size();k++){
					if(arr!=null){
						// A match marks the deal as claimed. Nothing on the tick clears the flag;
						// only a reload builds fresh items.
						for (int i=0;i<arr.length();i++){
							try {
								if(looclBuyerListItemsOri.get(k).dealId==arr.getInt(i)){
									looclBuyerListItemsOri.get(k).isClaimed = true;
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								break;
							}
						}
					}

					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTimeInMillis(looclBuyerListItemsOri.get(k).finishedUTime*1000);

					// The countdown runs to finishedUTime itself, which may fall on a later day. For
					// example, an end of 18:30 today with the clock at 15:00 gives 03:30:00.

					Calendar calendarCheckStart = Calendar.getInstance();
					// startedUTime and finishedUTime are in seconds and are multiplied by 1000 for
					// Calendar, and the checks below compare whole seconds. A start at or before
					// now with an end at or after now is live; a start at or after now is
					// upcoming; anything else has ended.
					calendarCheckStart.setTimeInMillis(looclBuyerListItemsOri.get(k).startedUTime*1000);

					Calendar calendarCheckEnd = Calendar.getInstance();
					calendarCheckEnd.setTimeInMillis(looclBuyerListItemsOri.get(k).finishedUTime*1000);

					if(calendarCheckStart.getTimeInMillis()/1000 <= calendar.getTimeInMillis()/1000 
							&& calendarCheckEnd.getTimeInMillis()/1000 >= calendar.getTimeInMillis()/1000){

						long time = calendar2.getTimeInMillis()/1000 - calendar.getTimeInMillis()/1000;
						// When the end equals the current second the difference is 0, so the deal
						// shows Expired and a reload is triggered.
						if(time>0){
							// A worked example with time = 5025 s: hours = 1, then 1425 s remain,
							// minus_min = 23, and 45 s are left. The result shows "01:23:45".
							// After the next steps, "minutes" holds seconds, not minutes. An end on a
							// later day can give 24 hours or more.
							int hours = (int) time/3600;
							if(hours*3600 > time){
								hours = hours - 1;
							}
							int minutes = (int) time-hours*3600;
							int minus_min = minutes/60;
							if(minus_min*60 > minutes){
								minus_min = minus_min - 1;
							}
							minutes = minutes - minus_min*60;
							looclBuyerListItemsOri.get(k).timeText = "Live Now\n"+String.format("%02d", hours)+":"+String.format("%02d", minus_min)+":"+String.format("%02d", minutes);
							looclBuyerListItemsOri.get(k).timeBackgroundResource = R.drawable.bg_livenow;
						}else{
							needRefresh = true;
							looclBuyerListItemsOri.get(k).timeText = "Expired";
							looclBuyerListItemsOri.get(k).timeBackgroundResource = R.drawable.bg_livenow;
						}
					}else if(calendarCheckStart.getTimeInMillis()/1000 >= calendar.getTimeInMillis()/1000){
						Calendar todayStart = Calendar.getInstance();
						todayStart.set(Calendar.HOUR_OF_DAY, 0);
						todayStart.set(Calendar.MINUTE, 0);
						todayStart.set(Calendar.SECOND, 0);
						todayStart.set(Calendar.MILLISECOND, 0);

						Calendar todayEnd = Calendar.getInstance();
						// Midnight plus 86,399,999 ms is the last millisecond of today on a
						// 24-hour day.
						todayEnd.setTimeInMillis(todayStart.getTimeInMillis()+1000*60*60*24-1);

						if(calendarCheckStart.getTimeInMillis()/1000 >= todayStart.getTimeInMillis()/1000 
								&& calendarCheckStart.getTimeInMillis()/1000 <= todayEnd.getTimeInMillis()/1000){
							looclBuyerListItemsOri.get(k).timeText = "Starts\ntoday\n"+sdfTime.format(calendarCheckStart.getTime());
							looclBuyerListItemsOri.get(k).timeBackgroundResource = R.drawable.bg_startstoday;
						}else{
							looclBuyerListItemsOri.get(k).timeText = "Starts\ntomorrow\n"+sdfTime.format(calendarCheckStart.getTime());
							looclBuyerListItemsOri.get(k).timeBackgroundResource = R.drawable.bg_startstomorrow;
						}
					}else{
						// Ended deals are marked Expired and trigger a reload, which rebuilds the
						// list from new data.
						needRefresh = true;
						looclBuyerListItemsOri.get(k).timeText = "Expired";
						looclBuyerListItemsOri.get(k).timeBackgroundResource = R.drawable.bg_livenow;
					}

					if(nearMe.lat!=200.0 && nearMe.lat!=0.0 && nearMe.lon!=200.0 && nearMe.lon!=0.0){
						double lat1 = nearMe.lat;
						double lng1 = nearMe.lon;
						double lat2 = looclBuyerListItemsOri.get(k).latlng.latitude;
						double lng2 = looclBuyerListItemsOri.get(k).latlng.longitude;
						float[] results = new float[1];  
						Location.distanceBetween(lat1, lng1, lat2, lng2, results);
						// Beyond 1000 m the distance is shown in km to one decimal, so 2345 m
						// gives "2.3km". Otherwise it is shown in whole metres, so 845.6 gives
						// "846m", and the deal is marked walkable.
						if(results[0] > 1000){
							looclBuyerListItemsOri.get(k).isWalk = false;
							double result = results[0] / 1000;
							looclBuyerListItemsOri.get(k).distance = String.format("%.1f",result)+"km";
						}else{
							looclBuyerListItemsOri.get(k).isWalk = true;
							looclBuyerListItemsOri.get(k).distance = String.format("%.00f",results[0])+"m";
						}
					}else{
						// Without a known position a placeholder is shown; isWalk keeps its
						// earlier value.
						looclBuyerListItemsOri.get(k).distance = "---m";
					}

					// A Base64 image cached under seller_item_<dealId> is decoded into a Bitmap
					// once; hasImage stops later ticks from decoding it again.
					if(!looclBuyerListItemsOri.get(k).hasImage	&&
							!preferences.getString("seller_item_"+String.valueOf(looclBuyerListItemsOri.get(k).dealId), "").equals("")){
						byte[] imgbyte = null;
						imgbyte = Base64.decode(preferences.getString("seller_item_"+String.valueOf(looclBuyerListItemsOri.get(k).dealId), "").getBytes(), Base64.DEFAULT);
						Bitmap bitmap = BitmapFactory
								.decodeStream(new ByteArrayInputStream(imgbyte));
						looclBuyerListItemsOri.get(k).dealImage = bitmap;
						looclBuyerListItemsOri.get(k).hasImage = true;
					}
				}

				// The reload runs in the background, so this tick still refreshes the current list
				// below, and the next tick runs on the items as they then stand.
				if(needRefresh)
					onRefresh();

				looclBuyerListAdapter.notifyDataSetChanged();

				// Reschedules itself one second later; onPause and the next onResume remove the
				// pending call.
				refreshHandler.postDelayed(this, 1000);
			}
		};
		refreshHandler.postDelayed(refreshRunnable, 0);

	}

	/**
	 * Created when the activity is constructed on the main thread, so the timer's runnable runs
	 * there and can update views.
	 */
	Handler refreshHandler = new Handler();
	Runnable refreshRunnable;


	/**
	 * Stores the close time in seconds, then starts the analytics upload; onPause calls it.
	 */
	void createEndAndSend(){
		Calendar cal = Calendar.getInstance();

		editor.putLong("AnalyticsNearbyDealsClosedTime", cal.getTimeInMillis()/1000);
		editor.commit();

		analyticsUpdate();
	}

	/**
	 * Posts the upload with no delay through a new Handler, so it starts after the current
	 * callback returns.
	 */
	void analyticsUpdate(){
		Handler handler = new Handler();
		Runnable update_runnable = new Runnable() {
			public void run() {

				new AnalyticsUpdateAsyncTask().execute();
			}
		};

		handler.postDelayed(update_runnable, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		LooclApplication.activityPaused();

		// Analytics are sent and the timer is stopped before the map's location layer is turned
		// off; onResume turns the layer back on through UpdateMapIfNeeded.
		createEndAndSend();
		if(refreshHandler!=null && refreshRunnable!=null)
			refreshHandler.removeCallbacks(refreshRunnable);

		if(mGoogleMap!=null){
			mGoogleMap.setMyLocationEnabled(false);
		}
	}

	/**
	 * Sends the nearby-deals analytics in the background. The result code is kept in a field, not
	 * returned, and is only logged: 1 or 3 count as success, and 0 or 2 as failure.
	 */
	class AnalyticsUpdateAsyncTask extends AsyncTask<String, Integer, Integer> {
		int loginResult = 0;

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... param) {

			loginResult = looclApiConnection.AnalyticsNearbyDeals();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if(loginResult==0){

				System.out.println("AnalyticsUpdateAsyncTask Fail!");
			}else if(loginResult==1 || loginResult==3){

				System.out.println("AnalyticsUpdateAsyncTask Succeed!");
			}else if(loginResult==2){

				System.out.println("AnalyticsUpdateAsyncTask Fail!");
			}
		}
	}
	
	/**
	 * If getMap returns null the field stays null and the next call, from each onResume, tries
	 * again; every read of the map position in this class checks for null first.
	 */
	private void UpdateMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mGoogleMap == null) {
			
			mGoogleMap = mapFragment.getMap();
			
			if (mGoogleMap != null) {

				mGoogleMap.setMyLocationEnabled(true);
			}
		}else{
			mGoogleMap.setMyLocationEnabled(true);
		}
	}
	
	/**
	 * Orders deals by start time, then end time, then store name ignoring case; the cut-off loop
	 * in the deal reload depends on this start-time order.
	 */
	public class StartTimeComparator implements Comparator<LooclDataStructure.LooclBuyerListItem>{
	    public int compare(LooclDataStructure.LooclBuyerListItem first, LooclDataStructure.LooclBuyerListItem second) {  
	    	int value = Double.valueOf(first.startedUTime).compareTo(Double.valueOf(second.startedUTime));
	    	if(value==0){
	    		value = Double.valueOf(first.finishedUTime).compareTo(Double.valueOf(second.finishedUTime));
	    		if(value==0)
	    			value = first.store_name.toLowerCase().compareTo(second.store_name.toLowerCase());
	    	}
            return value;
        }
	}
	
	/**
	 * Orders locations by text ignoring case, so "bondi" comes before "Coogee".
	 */
	public class CategoryNameAToZComparator implements Comparator<LooclDataStructure.PostcodeItem>{
	    public int compare(LooclDataStructure.PostcodeItem first, LooclDataStructure.PostcodeItem second) {  
	        return first.text.toLowerCase().compareTo(second.text.toLowerCase());  
	    }
	}
	
	/**
	 * Fetches the locations in the background, then on the main thread rebuilds the drop-down and
	 * picks the starting location; it starts the deal load afterwards whatever the result.
	 */
	class GetLocationAsyncTask extends AsyncTask<String, Integer, Integer> {
		
		int loginResult = 0;
		
		@Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... param) {
        	
        	loginResult = looclApiConnection.GetLocation();

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            if(loginResult==0){

            	System.out.println("GetLocationAsyncTask Fail!");
            }else if(loginResult==1 || loginResult==3){
            	
                System.out.println("GetLocationAsyncTask Succeed!");

                // The list is rebuilt with nearMe first; the saved locations are read from local
                // storage and sorted by name before the home entry is taken out.
                looclLocationListItems.clear();
                
                List<PostcodeItem> looclLocationListItemsOld = looclApiConnection.GetLocationDataFromLocal();

                if(looclLocationListItemsOld.size()>1){
					Collections.sort(looclLocationListItemsOld,new CategoryNameAToZComparator());
                }

                List<PostcodeItem> looclLocationListItemsNew = new ArrayList<PostcodeItem>();

                int i;
                looclLocationListItems.add(nearMe);
                boolean has = false;
                PostcodeItem item = null;
                for(i=0;i<looclLocationListItemsOld.size();i++){
                	if(looclLocationListItemsOld.get(i).isHome){
                		item = looclLocationListItemsOld.get(i);
                		home = looclLocationListItemsOld.get(i);
                		has = true;
                	}else{
                		looclLocationListItemsNew.add(looclLocationListItemsOld.get(i));
                	}
                }
                
                // "near me" first, then the home location if there is one, then the rest
                if(has){
					looclLocationListItems.add(item);
					looclLocationListItems.addAll(looclLocationListItemsNew);
                }else{
					looclLocationListItems.addAll(looclLocationListItemsOld);
                }

                // The starting choice is the device position if the map has one, otherwise the
                // home location. With neither, near me stays selected with no coordinates, and the
                // location menu is set to open after the load.
                if(  mGoogleMap!=null 
						&& mGoogleMap.isMyLocationEnabled() 
						&& mGoogleMap.getMyLocation() != null){
					nearMe.lat = mGoogleMap.getMyLocation().getLatitude();
					nearMe.lon = mGoogleMap.getMyLocation().getLongitude();
					
					editor.putString("deal_lat",String.valueOf(nearMe.lat));
					editor.putString("deal_lon",String.valueOf(nearMe.lon));
					editor.commit();
					
					looclLocationListItems.get(0).isSelected = true;
					isNearMeSelected = true;
                }else if(has){
                	editor.putString("deal_lat",String.valueOf(home.lat));
    				editor.putString("deal_lon",String.valueOf(home.lon));
    				editor.commit();
    				
                	// Index 1 holds the home entry, because it was added right after nearMe.
                	looclLocationListItems.get(1).isSelected = true;

    				location.setText(looclLocationListItems.get(1).text);
    				isNearMeSelected = false;
                }else{
                	editor.putString("deal_lat", "");
					editor.putString("deal_lon", "");
					editor.commit();
					isNearMeSelected = true;
					unableToGetLocationAtFirstTime = true;
                }
				looclBuyerNearByListAdapter.notifyDataSetChanged();
				// Only a successful fetch sets gotLocation; after result 0 or 2, the next refresh
				// fetches locations again.
				gotLocation = true;
            }else if(loginResult==2){

            	System.out.println("GetLocationAsyncTask Fail!");
            }
            // Runs for every result code, so a failed location fetch still loads deals with
            // whatever coordinates are stored.
            new UpdateBuyerDealsAsyncTask().execute();
        }
	}
	
	/**
	 * Loads the deals in the background, then on the main thread rebuilds, sorts and filters the
	 * list and picks what the empty state shows. Results 1 or 3 mean success, 0 a connection
	 * error, 2 a server message and 4 a skipped load.
	 */
	class UpdateBuyerDealsAsyncTask extends AsyncTask<String, Integer, Integer> {
        
        int loginResult = 0;
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... param) {

        	// 4 means "near me" is selected but no location is known
        	if(	nearMe.lat!=200.0 && nearMe.lat!=0.0 
					&& nearMe.lon!=200.0 && nearMe.lon!=0.0
					|| !isNearMeSelected)
            	loginResult = looclApiConnection.GetAllDeals();
			else
				loginResult = 4;

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            // The refresh spinner and the search animation stop whatever the result.
            swipeLayout.setRefreshing(false);

            // A fallback for the empty-list message; a parsed response replaces it with
            // past_count_message.
            String message = "Within the last 7 days, 5 deals went live!";

            no_item_img.clearAnimation();
            
            if(loginResult==0){

                Toast.makeText(activity, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
            }else if(loginResult==1 || loginResult==3){

                // Both lists are rebuilt from scratch; the deals JSON is read from the GetAllDeals
                // preference.
                looclBuyerListItemsOri.clear();
                
                looclStoreListItems.clear();
                looclStoreListItems = looclApiConnection.GetStoreDataFromLocal();
                
                String strResult = preferences.getString("GetAllDeals", "");

                try {
                	JSONObject resultJSONObjectOri = new JSONObject(strResult);
                	
                	message = resultJSONObjectOri.getString("past_count_message");
                	
                	JSONArray strResult2 = new JSONArray(resultJSONObjectOri.getString("deals"));
                	for(int i=0;i<strResult2.length();i++){
                		
                		JSONObject resultJSONObject = strResult2.getJSONObject(i);
                		
                		// Each deal's JSON is cached under GetSingleDeal_<id> before
                		// GetSingleDealItemFromId is called with that id; each item it returns
                		// becomes one list entry, and an empty result skips the deal.
                		editor.putString("GetSingleDeal_"+String.valueOf(resultJSONObject.getInt("id")), strResult2.getJSONObject(i).toString());
                		editor.commit();

                        List<LooclSellerListItem> looclSellerListItem1 = looclApiConnection.GetSingleDealItemFromId(String.valueOf(resultJSONObject.getInt("id")));
                        if(looclSellerListItem1.size()>0){
                        	for(int ss=0;ss<looclSellerListItem1.size();ss++){

                        		LooclBuyerListItem looclBuyerListItem1;
                        		looclBuyerListItem1 = looclDataStructure.new LooclBuyerListItem();
                        		looclBuyerListItem1.dealId = looclSellerListItem1.get(ss).dealId;
                        		looclBuyerListItem1.isClaimed = looclSellerListItem1.get(ss).isClaimed;
                        		looclBuyerListItem1.dealImage = looclSellerListItem1.get(ss).dealImage;
                        		looclBuyerListItem1.dealName = looclSellerListItem1.get(ss).dealName;
                        		looclBuyerListItem1.startedUTime = looclSellerListItem1.get(ss).start_time;
                        		looclBuyerListItem1.finishedUTime = looclSellerListItem1.get(ss).finishedUTime;
                        		looclBuyerListItem1.isExclusive = looclSellerListItem1.get(ss).isExclusive;
                        		looclBuyerListItem1.isLimit = looclSellerListItem1.get(ss).isLimit;
                        		looclBuyerListItem1.image = looclSellerListItem1.get(ss).image;
                        		looclBuyerListItem1.hasImage = looclSellerListItem1.get(ss).hasImage;
                        		looclBuyerListItem1.isLive = looclSellerListItem1.get(ss).isLive;
                        		looclBuyerListItem1.type = looclSellerListItem1.get(ss).type;
                        		looclBuyerListItem1.item_name = looclSellerListItem1.get(ss).item_name;
                        		looclBuyerListItem1.item_value = looclSellerListItem1.get(ss).item_value;
                        		looclBuyerListItem1.minimum_amount = looclSellerListItem1.get(ss).minimum_amount;
                        		looclBuyerListItem1.discount_amount = looclSellerListItem1.get(ss).discount_amount;
                        		looclBuyerListItem1.discount_type = looclSellerListItem1.get(ss).discount_type;
                        		looclBuyerListItem1.original_price = looclSellerListItem1.get(ss).original_price;
                        		looclBuyerListItem1.free_product = looclSellerListItem1.get(ss).free_product;
                        		looclBuyerListItem1.free_product_value = looclSellerListItem1.get(ss).free_product_value;
                        		looclBuyerListItem1.paid_product = looclSellerListItem1.get(ss).paid_product;
                        		looclBuyerListItem1.paid_product_value = looclSellerListItem1.get(ss).paid_product_value;
                        		looclBuyerListItem1.old_value = looclSellerListItem1.get(ss).old_value;
                        		looclBuyerListItem1.new_value = looclSellerListItem1.get(ss).new_value;
                        		looclBuyerListItem1.details = looclSellerListItem1.get(ss).details;
                        		
                        		// discountValue is a fraction used for display. A percent single
                        		// deal of 20 gives 0.2; a fixed deal of 10 on an original price of
                        		// 50 gives 0.2, and an original price of 0 gives 1. A range deal
                        		// of 15 gives 0.15; a free gift worth 10 with 30 paid gives 0.25;
                        		// a free copy with minimum_amount 3 gives 0.25.
                        		if(looclBuyerListItem1.type.equals("single")){
                        			if(looclBuyerListItem1.discount_type.equals("%")){
                        				looclBuyerListItem1.discountValue = Double.valueOf(looclBuyerListItem1.discount_amount) / 100;
                        			}else{
                        				if(Double.valueOf(looclBuyerListItem1.original_price)==0){
                        					looclBuyerListItem1.discountValue = 1;
                        				}else{
                            				looclBuyerListItem1.discountValue = Double.valueOf(looclBuyerListItem1.discount_amount) / Double.valueOf(looclBuyerListItem1.original_price);
                        				}
                        			}
                        		}else if(looclBuyerListItem1.type.equals("range")){
                        			looclBuyerListItem1.discountValue = Double.valueOf(looclBuyerListItem1.discount_amount) / 100;
                        		}else if(looclBuyerListItem1.type.equals("freegift")){
                        			looclBuyerListItem1.discountValue = Double.valueOf(looclBuyerListItem1.free_product_value) / (Double.valueOf(looclBuyerListItem1.free_product_value)+Double.valueOf(looclBuyerListItem1.paid_product_value));
                        		}else if(looclBuyerListItem1.type.equals("freecopy")){
                        			looclBuyerListItem1.discountValue = 1 / (Double.valueOf(looclBuyerListItem1.minimum_amount) + 1);
                        		}
                        		
                        		
                                // find the store offering this deal
                                boolean include = false;
                        		// A deal joins the list only when some store's all_deals array
                        		// holds its id, compared as strings. The first matching store
                        		// supplies its details, and a deal with no matching store is
                        		// dropped.
                        		for(int k=0;k<looclStoreListItems.size();k++){

                                    JSONArray all_deals = new JSONArray(looclStoreListItems.get(k).all_deals);
                                    for(int j=0;j<all_deals.length();j++){
                                    	String dealId = all_deals.getString(j);
                                    	if(dealId.equals(String.valueOf(looclBuyerListItem1.dealId))){
                                    		include = true;
                                    		break;
                                    	}
                                    }

                                    if(include){
                                    	// product_category maps to a number from 0 to 9; an
                                    	// unknown category leaves category unchanged.
                                    	if(looclStoreListItems.get(k).product_category.equals("food_and_beverage")){
                                    		looclBuyerListItem1.category = 0;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("health_and_beauty")){
                                    		looclBuyerListItem1.category = 1;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("entertainment")){
                                    		looclBuyerListItem1.category = 2;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("automotive")){
                                    		looclBuyerListItem1.category = 3;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("electronics")){
                                    		looclBuyerListItem1.category = 4;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("fashion")){
                                    		looclBuyerListItem1.category = 5;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("home_and_garden")){
                                    		looclBuyerListItem1.category = 6;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("sports")){
                                    		looclBuyerListItem1.category = 7;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("toys_and_children")){
                                    		looclBuyerListItem1.category = 8;
                                    	}else if(looclStoreListItems.get(k).product_category.equals("general_department")){
                                    		looclBuyerListItem1.category = 9;
                                    	}
                                    	
                                    	looclBuyerListItem1.store_name = looclStoreListItems.get(k).store_name;
                                    	looclBuyerListItem1.latlng = looclStoreListItems.get(k).latlng;
                                    	looclBuyerListItem1.storeId = looclStoreListItems.get(k).id;
                                    	looclBuyerListItem1.image_logo = looclStoreListItems.get(k).image_logo;
                                    	looclBuyerListItem1.image_storefront = looclStoreListItems.get(k).image_storefront;
                                    	looclBuyerListItem1.address = looclStoreListItems.get(k).address;
                                    	looclBuyerListItem1.phone = looclStoreListItems.get(k).phone_number;
                                    	
                                    	looclBuyerListItemsOri.add(looclBuyerListItem1);
                                    	break;
                                    }
                        		}
                        	}
                        }
                	}
                	
                } catch (JSONException e) {
                    // A parse error ends the loop; deals added before it stay in the list.
                    e.printStackTrace();
                    editor.commit();
                }
                
                // Locally claimed ids are cleared after each successful load.
                editor.putString("claim_deal_local_array", "[]");
				editor.commit();

				// The list must be sorted by start time before the cut-off loop, which stops at
				// the first deal past the cut-off.
				if(looclBuyerListItemsOri.size()>1){
					Collections.sort(looclBuyerListItemsOri,new StartTimeComparator());
				}
				
				// keep deals starting before the end of tomorrow and not yet finished
				Calendar cc = Calendar.getInstance();
				Calendar cc2 = Calendar.getInstance();
				cc.set(Calendar.HOUR_OF_DAY, 0);
				cc.set(Calendar.MINUTE, 0);
				cc.set(Calendar.SECOND, 0);
				cc.set(Calendar.MILLISECOND, 0);
				// cc moves from today's midnight to the same time 48 hours later, for example
				// Monday 00:00 becomes Wednesday 00:00, while cc2 keeps the current time.
				cc.setTimeInMillis((cc.getTimeInMillis()/1000 + 60*60*48)*1000);

				int i;
				List<LooclBuyerListItem> looclBuyerListItemsOri2 = new ArrayList<LooclBuyerListItem>();
				// The loop ends at the first deal starting after cc, relying on the sort; within
				// that range it keeps only deals whose end, in seconds, is after now.
				for(i=0;i<looclBuyerListItemsOri.size() && looclBuyerListItemsOri.get(i).startedUTime<=cc.getTimeInMillis()/1000;i++){
					if(looclBuyerListItemsOri.get(i).finishedUTime>cc2.getTimeInMillis()/1000)
						looclBuyerListItemsOri2.add(looclBuyerListItemsOri.get(i));
				}

				// The filtered deals are copied back into the same list object the adapter holds.
				looclBuyerListItemsOri.clear();
				looclBuyerListItemsOri.addAll(looclBuyerListItemsOri2);
				looclBuyerListItemsOri2.clear();

				looclBuyerListAdapter.notifyDataSetChanged();
            }else if(loginResult==2){

                // With result 2, the text stored under GetAllDeals is shown in the toast.
                Toast.makeText(activity, preferences.getString("GetAllDeals", ""), Toast.LENGTH_SHORT).show();
                
            }else if(loginResult==4){

            	// A skipped load empties the list, so the empty state below asks for a location.
            	looclBuyerListItemsOri.clear();
            	looclBuyerListAdapter.notifyDataSetChanged();
            }
            
            // Any deals hide the empty message. With none and no position at the first load, the
            // location menu opens instead, once. Otherwise the message shows the server's text
            // when a position or saved location is in use, or asks the user to pick a location and
            // shows the settings button.
            if(looclBuyerListItemsOri.size()>0){
            	no_item_text.setVisibility(View.GONE);
            }else if(unableToGetLocationAtFirstTime){
            	no_item_text.setVisibility(View.GONE);
            	listOpened = true;
				location_list.setVisibility(View.VISIBLE);
				down.setImageResource(R.drawable.icon_uparrow);
				unableToGetLocationAtFirstTime = false;
            }else{
            	no_item_text.setVisibility(View.VISIBLE);
            	if(nearMe.lat!=200.0 && nearMe.lat!=0.0 && nearMe.lon!=200.0 && nearMe.lon!=0.0 || !isNearMeSelected){
                	no_item_t.setText(message);
            	}else{
                	no_item_t.setText("Sorry, we can't find any deals because we don't know where you are.\n\nPlease select a location in the menu above or share your location and we'll try again.");
                	go_to_setting.setVisibility(View.VISIBLE);
            	}
            	
            }
        }
	}

}
