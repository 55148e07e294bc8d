/*
 * Shows a portrait welcome screen whose next area opens LooclSignUpNewActivity and then finishes,
 * and reports resume and pause to LooclApplication.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class LooclWelcome2Activity extends Activity{
	Activity activity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_welcome2);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity = this;
		
		RelativeLayout next_layout = (RelativeLayout) findViewById(R.id.next_layout);
		next_layout.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Intent intent = new Intent(activity, LooclSignUpNewActivity.class);
    			startActivity(intent);
    			
    			// Finishing right after startActivity removes this screen from the back stack.
    			finish();
	        }
	    });
		
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LooclApplication.activityResumed();
		
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
}
