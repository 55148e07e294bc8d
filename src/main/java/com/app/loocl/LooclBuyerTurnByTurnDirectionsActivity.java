/*
 * Shows the saved route steps as a list, rebuilding it from the "steps" preference right away and
 * then every 5 seconds. The steps come from whichever screen last wrote that preference. Each
 * entry keeps the step's html_instructions as its text and the step's distance text in its
 * directions field. The refresh stops when back is pressed or the activity is destroyed.
 */
package com.app.loocl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LooclBuyerTurnByTurnDirectionsActivity extends Activity{
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	Handler handler2;
	Runnable update_runnable2;
	LooclDataStructure looclDataStructure=new LooclDataStructure();
	LooclBuyerDirectionsAdapter adapter;
	/**
	 * The adapter holds this same list, so it is cleared and refilled in place and then announced
	 * with notifyDataSetChanged.
	 */
	List<LooclDataStructure.Directions> directions = new ArrayList<LooclDataStructure.Directions>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       setContentView(R.layout.activity_loocl_buyer_directions);
       preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
	   editor = preferences.edit();
	   
	   ListView list=(ListView)findViewById(R.id.list);
	   adapter = new LooclBuyerDirectionsAdapter(this, R.layout.loocl_buyer_directions_list, directions);
	   list.setAdapter(adapter);
	   
	   handler2 = new Handler();
	   
	   // Reloads the stored steps every 5 seconds
	   update_runnable2 = new Runnable() { 
			 public void run() { 
				// Cleared first. A missing "steps" value is an empty string, which makes JSONArray
				// throw, so the list shows empty. A bad step keeps only the steps read before it.
				directions.clear();
				try{
					JSONArray steps=new JSONArray(preferences.getString("steps", ""));
					for(int i=0;i<steps.length();i++){
						JSONObject step=steps.getJSONObject(i);
						LooclDataStructure.Directions direction=looclDataStructure.new Directions();
						// The instruction text is kept as the service returned it, HTML tags
						// included.
						direction.text=step.getString("html_instructions");
						JSONObject distance=step.getJSONObject("distance");
						direction.directions=distance.getString("text");
						directions.add(direction);
					}}catch (JSONException e) {
						e.printStackTrace();
					}
				adapter.notifyDataSetChanged();
		        // Reposts every 5000 ms, even while the activity is paused, until back or
		        // onDestroy removes it.
		        handler2.postDelayed(this,5000);
			 } 
		}; 
		handler2.postDelayed(update_runnable2, 0);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ){
        	System.gc();
        	// The pending refresh is removed before finish so no further reload is posted.
        	handler2.removeCallbacks(update_runnable2);
        	finish();
        	System.gc();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports visibility to LooclApplication. This screen's own refresh loop does not check
		// it.
		LooclApplication.activityResumed();
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler2.removeCallbacks(update_runnable2);
	}
	
}
