/*
 * First step of the seller store setup. It clears "seller_store_name" in default shared
 * preferences when created. When the bottom bar is tapped, it requires non-empty input, stores the
 * text under that key and opens LooclSellerPage2Activity, which follows the same pattern for the
 * next field.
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

public class LooclSellerPage1Activity extends Activity {
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	EditText value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_page1);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		value = (EditText) findViewById(R.id.value);
		RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
		
		// Clearing the key on every creation keeps a name from an earlier, unfinished setup from
		// carrying over.
		editor.putString("seller_store_name", "");
		editor.commit();
		
		bottom_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only an exactly empty field is rejected; input made of spaces passes and is
				// saved.
				if(value.getText().toString().equals("")){
					Toast.makeText(LooclSellerPage1Activity.this, "Please fill in the required field.", Toast.LENGTH_SHORT).show();
				}
				else{
					editor.putString("seller_store_name", value.getText().toString());
					editor.commit();
					
					Intent i = new Intent(LooclSellerPage1Activity.this, LooclSellerPage2Activity.class);
					// This activity stays on the back stack, so Back from step 2 returns here with
					// the typed name still shown.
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
