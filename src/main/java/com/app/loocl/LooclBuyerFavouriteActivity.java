/*
 * Shows one favourite seller's details, read entirely from buyer_item_detail_* values that another
 * screen has stored in the default shared preferences. A self-rescheduling runnable refreshes the
 * distance every 60 s from a GPSTracker that onResume creates and onPause stops. The storefront
 * image comes from a Base64 string cached under seller_store_img_<storeId>, or is downloaded in
 * the background when no such string is cached. Tapping the bottom bar calls the API to remove the
 * seller and then rewrites the stored "favourites" JSON array.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class LooclBuyerFavouriteActivity extends Activity {

	/**
	 * Static fields shared across instances, reassigned in every onCreate.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	ImageView img;
	RelativeLayout bottom_layout;

	ProgressDialog psDialog;
	LooclApiConnection looclApiConnection;
	GPSTracker gpsTracker;
	/**
	 * Drives the distance refresh loop; onDestroy clears its queued callbacks.
	 */
	Handler handler2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		setContentView(R.layout.activity_loocl_buyer_favourite);
		
		looclApiConnection = new LooclApiConnection(getApplication());
		// GA Analytics
		looclApiConnection.SendAnalyticsEvent(2,"Viewed",preferences.getString("buyer_item_detail_store_name", ""),-1L);

		
		RelativeLayout btm_layout = (RelativeLayout)findViewById(R.id.btm_layout);
		bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
		img = (ImageView)findViewById(R.id.img);
		TextView view = (TextView)findViewById(R.id.description);
		final ImageView distance_icon = (ImageView)findViewById(R.id.distance_icon);
		final TextView distance = (TextView)findViewById(R.id.distance);
		TextView img_description = (TextView)findViewById(R.id.img_description);
		TextView title = (TextView)findViewById(R.id.title);
		TextView address = (TextView)findViewById(R.id.address);
		TextView call = (TextView)findViewById(R.id.call);
		

		address.setText(preferences.getString("buyer_item_detail_address", ""));
		call.setText(preferences.getString("buyer_item_detail_phone", ""));
		distance.setText(preferences.getString("buyer_item_detail_distance", ""));
		
		// Initial icon from the stored flag; the refresh runnable later picks the icon by measured
		// distance instead.
		if(preferences.getBoolean("buyer_item_detail_isWork", false)){
			distance_icon.setImageResource(R.drawable.distance_walk);
		}else{
			distance_icon.setImageResource(R.drawable.distance_car);
		}
		
		// Run the runnable object each 60 secs
		handler2 = new Handler();
		Runnable update_runnable2 = new Runnable() {
			@Override
			public void run() {

				// A zero latitude or longitude is treated as having no fix, and "---m" is shown.
				if(gpsTracker.canGetLocation && gpsTracker.latitude != 0  && gpsTracker.longitude != 0){
					double lat = gpsTracker.latitude;
					double lon = gpsTracker.longitude;
					// Coordinates are stored as strings; a missing key parses as 0.
					double lat2 = Double.valueOf(preferences.getString("buyer_item_detail_lat", "0"));
					double lon2 = Double.valueOf(preferences.getString("buyer_item_detail_lon", "0"));
					float[] dist = new float[1];
					
					Location.distanceBetween(lat, lon, lat2, lon2, dist);
					// Over 1000 m shows kilometres with one decimal: 2345 m gives "2.3km".
					// Otherwise "%.00f" prints no decimals: 850.4 m gives "850m". Both formats use
					// the default locale's decimal separator.
					if(dist[0] > 1000){
						distance_icon.setImageResource(R.drawable.distance_car);
						distance.setText(String.format("%.1f", dist[0]/1000)+"km");
					}else{
						distance_icon.setImageResource(R.drawable.distance_walk);
						distance.setText(String.format("%.00f", dist[0])+"m");
					}
					System.out.println("lat:"+lat+" lon:"+lon+" lat2:"+lat2+" lon2:"+lon2+" dist[0]:"+dist[0]);
				}else{
					distance.setText("---m");
				}
				
				// Reschedules itself, so the loop runs every 60000 ms until onDestroy removes the
				// callbacks.
				handler2.postDelayed(this, 60000);
			}
		};
		// Run the runnable object
		handler2.postDelayed(update_runnable2, 0);
		
		
		// Builds the cache key from the stored store id, which defaults to 0 when absent.
		if(!preferences.getString("seller_store_img_"+String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)), "").equals("")){
			
			final Handler handler1 = new Handler();
			Runnable update_runnable1 = new Runnable() {
				@Override
				public void run() {
					// If the string does not decode to an image, BitmapFactory returns null and
					// the ImageView is cleared.
					byte[] imgbyte = Base64.decode(
							preferences.getString("seller_store_img_"+String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)),"").getBytes(), Base64.DEFAULT);
					
					InputStream stream = new ByteArrayInputStream(imgbyte);
					img.setImageBitmap(BitmapFactory.decodeStream(stream));
				}
			};
			handler1.postDelayed(update_runnable1, 1000);
			
		}else if(!preferences.getString("buyer_item_detail_image_storefront", "").equals("")){
			
			final Handler handler1 = new Handler();
			Runnable update_runnable1 = new Runnable() {
				@Override
				public void run() {
					new DownloadFrontImgAsyncTask().execute();
				}
			};
			handler1.postDelayed(update_runnable1, 1000);
		}
		title.setText(preferences.getString("buyer_item_detail_store_name", ""));
		img_description.setText(preferences.getString("buyer_item_detail_store_name", ""));
	
		// The bottom remove bar is shown only for sellers flagged as favourites.
		if(preferences.getBoolean("buyer_item_detail_favourite", false)){
			bottom_layout.setVisibility(View.VISIBLE);
		}else{
			bottom_layout.setVisibility(View.GONE);
		}

		bottom_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog stays up until the delete task's onPostExecute dismisses it.
				psDialog = ProgressDialog.show(LooclBuyerFavouriteActivity.this,"Message","Deleting this seller from your favourite list, please wait...");
				new DeleteDealFromFavouriteAsyncTask().execute();
			}
		});

		btm_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LooclBuyerFavouriteActivity.this, LooclBuyerNavigationActivity.class);
				startActivity(i);
			}
		});

	}

	/**
	 * Background Async Task to download the store front image
	 * */
	class DownloadFrontImgAsyncTask extends AsyncTask<String, Integer, Integer> {
		
		/**
		 * Carries the API result from the background thread to onPostExecute: 0 is handled as a
		 * connection error, and 1 or 3 as success.
		 */
		int loginResult = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... param) {
			// onPostExecute reads the image back from the seller_store_img_<storeId> preference,
			// not from this call's return value.
			loginResult = looclApiConnection.DownloadFrontImageWithId(String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)), preferences.getString("buyer_item_detail_image_storefront", ""));
			
			// The AsyncTask result is unused; the status travels through loginResult.
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(loginResult == 0)
			{
				//Internet Connection Error
			}else if(loginResult == 1 || loginResult == 3){
				byte[] imgbyte = Base64.decode(
						preferences.getString("seller_store_img_"+String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)),"").getBytes(), Base64.DEFAULT);
				
				InputStream stream = new ByteArrayInputStream(imgbyte);
				img.setImageBitmap(BitmapFactory.decodeStream(stream));
				
				// Hands the same cache key to GenerateDeleteImageNotification once the image has
				// been shown.
				looclApiConnection.GenerateDeleteImageNotification("seller_store_img_"+String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)));
			}
		}

	}

	
	/**
	 * Background Async Task to remove this seller from the favourite list
	 * */
	class DeleteDealFromFavouriteAsyncTask extends AsyncTask<String, Integer, Integer> {
		
		/**
		 * Same status codes as the download task, plus 2, which is reported as a deletion failure.
		 */
		int loginResult = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.DeleteDealFromFavourite();
			
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismissed before branching, so the dialog closes whatever code comes back.
			psDialog.dismiss();
			if(loginResult == 0)
			{
				//Internet Connection Error
				Toast.makeText(LooclBuyerFavouriteActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}else if(loginResult == 1 || loginResult == 3){
				
				// GA Analytics
				looclApiConnection.SendAnalyticsEvent(2,"Unfavourited",preferences.getString("buyer_item_detail_store_name", ""),-1L);

				Toast.makeText(LooclBuyerFavouriteActivity.this, "This seller has been removed from your favourite list.", Toast.LENGTH_SHORT).show();
				bottom_layout.setVisibility(View.GONE);
				try {
					// Rebuilds the favourites array without the current store id. With [4,7,9] and
					// id 9, the loop builds "[4,7,]" and the replace below makes it "[4,7]". With
					// id 4 it gives "[7,9]".
					JSONArray favourites = new JSONArray(
							preferences.getString("favourites",
									"[]"));
					// An empty array is left as stored, with nothing rewritten.
					if(favourites.length() > 0){
						
						String new_favourites = "[";
						
						for(int i=0; i<favourites.length(); i++){
							if(preferences.getInt("buyer_item_detail_storeId", 0) != favourites.getInt(i)){
								new_favourites += String.valueOf(favourites.getInt(i));
								
								// The comma depends on the index, not on whether a later id
								// survives, so removing the last id leaves ",]" for the replace
								// below to fix.
								if(i < favourites.length()-1){
									new_favourites += ",";
								}
							}
						}
						new_favourites += "]";
						
						// remove , before ]
						if(new_favourites.contains(",]")){
							new_favourites = new_favourites.replace(",]", "]");
						}
						
						// commit writes synchronously on the UI thread before the task finishes.
						editor.putString("favourites", new_favourites);
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if(loginResult == 2){
				// Code 2 leaves the bar and the stored favourites untouched, so the user can
				// retry.
				Toast.makeText(LooclBuyerFavouriteActivity.this, "Error occurred during deleting this seller from your favourite list. Please Try again later.", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();
		System.gc();
		looclApiConnection.SendAnalyticsTrack("(Buyer) Favourite Details");
		// A new tracker on every resume pairs with stopUsingGPS in onPause. The refresh runnable
		// reads this field, so it relies on onResume having assigned it.
		gpsTracker = new GPSTracker(LooclBuyerFavouriteActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
		gpsTracker.stopUsingGPS();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the 60 s distance loop so it does not outlive the activity.
		handler2.removeCallbacksAndMessages(null);
	}
}
