/*
 * Third step of the seller store setup, which collects the store address and requires a map
 * location. On creation it clears the stored address, latitude and longitude. The map icon saves
 * the typed address, sets "need_to_update_map_pin" according to whether that address changed since
 * the last save, and opens LooclSellerPage3MapActivity. The bottom bar opens
 * LooclSellerPage4Activity only when the address is non-empty and both "seller_store_lat" and
 * "seller_store_lon" hold non-empty values, which this class never writes.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class LooclSellerPage3Activity extends Activity {
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	EditText value;
	String address = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_page3);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		// Clearing lat and lon on every creation means a location must be set again through the
		// map before this step can be passed.
		editor.putString("seller_store_address", "");
		editor.putString("seller_store_lat", "");
		editor.putString("seller_store_lon", "");
		editor.commit();

		value = (EditText) findViewById(R.id.value);
		RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
		ImageView map_icon = (ImageView) findViewById(R.id.map_icon);
		
		map_icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				address = preferences.getString("seller_store_address", "");
				// Compares the last saved address with the field. On the first tap the saved value
				// is "" after onCreate, so any typed address sets the flag to true; tapping again
				// without editing sets it to false.
				if(!address.equals(value.getText().toString())){
					editor.putBoolean("need_to_update_map_pin", true);
				}
				else{
					editor.putBoolean("need_to_update_map_pin", false);
				}
				
				// The typed address is saved before the map opens, so the next tap compares
				// against this value.
				editor.putString("seller_store_address", value.getText().toString());
				editor.commit();
			
				Intent i = new Intent(LooclSellerPage3Activity.this, LooclSellerPage3MapActivity.class);
				startActivity(i);
			}
		});
		
		bottom_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(value.getText().toString().equals("")){
					Toast.makeText(LooclSellerPage3Activity.this, "Please fill in the required field.", Toast.LENGTH_SHORT).show();
				}
				else{
					// An empty lat or lon means no location has been stored since onCreate cleared
					// them.
					if(preferences.getString("seller_store_lat", "").equals("") || preferences.getString("seller_store_lon", "").equals("")){
						Toast.makeText(LooclSellerPage3Activity.this, "Please clarify your store's location by tapping the map icon.", Toast.LENGTH_SHORT).show();
					}
					else{
						// The address is saved again here because the field may have been edited
						// after the last map-icon tap.
						editor.putString("seller_store_address", value.getText().toString());
						editor.commit();
						
						Intent i = new Intent(LooclSellerPage3Activity.this, LooclSellerPage4Activity.class);
						startActivity(i);
					}
				}
			}
		});
    	System.gc();
	}
	
	protected void onResume(){
		super.onResume();
		LooclApplication.activityResumed();
	    System.gc();
	}
	
	protected void onPause(){
		super.onPause();
		LooclApplication.activityPaused();
	}
}
