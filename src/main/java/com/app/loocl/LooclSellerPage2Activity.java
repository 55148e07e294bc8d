/*
 * Second step of the seller store setup. It clears "seller_store_number" in default shared
 * preferences when created. When the bottom bar is tapped, it requires non-empty input, stores it
 * under that key and opens LooclSellerPage3Activity.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

public class LooclSellerPage2Activity extends Activity {
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	EditText value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_page2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		value = (EditText) findViewById(R.id.value);
		RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
		
		// Clearing on creation keeps a number saved by an earlier run from being read later as
		// current input.
		editor.putString("seller_store_number", "");
		editor.commit();
		
		bottom_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only an exactly empty field is rejected; spaces count as input.
				if(value.getText().toString().equals("")){
					Toast.makeText(LooclSellerPage2Activity.this, "Please fill in the required field.", Toast.LENGTH_SHORT).show();
				}
				else{
					editor.putString("seller_store_number", value.getText().toString());
					editor.commit();
					
					Intent i = new Intent(LooclSellerPage2Activity.this, LooclSellerPage3Activity.class);
					// No finish() here, so Back from step 3 returns to this screen with the
					// entered number.
					startActivity(i);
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
