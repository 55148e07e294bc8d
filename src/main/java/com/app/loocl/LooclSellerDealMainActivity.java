/*
 * Shows the seller's deals as a list that a two-segment toggle splits into scheduled and
 * unscheduled deals. On every resume it reads a JSON array of deal ids from default shared
 * preferences under "seller_all_deals" and starts one GetDealAsyncTask per id. Each task adds what
 * it fetches through LooclApiConnection to a master list. The last task to finish filters that
 * list by the current segment into the displayed list, sorts it by start time and refreshes the
 * adapter. Both lists are handed to the adapter once, so the code clears and refills them in place
 * rather than replacing them, and the toggles refilter without fetching again.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LooclSellerDealMainActivity extends Activity {
	/**
	 * Static and reassigned in every onCreate; onResume reads the stored deal id array from it.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	
	ProgressDialog psDialog;

	RelativeLayout bottom_layout;  
	ImageView man; 
	ImageView setting; 
	TextView scheduled;
	TextView unscheduled;
	ImageView no_item_text;

	/**
	 * Master list holding every fetched deal of both kinds; only GetDealAsyncTask.onPostExecute
	 * adds to it, and each onResume clears it so deals are not duplicated across resumes.
	 */
	List<LooclDataStructure.LooclSellerListItem> looclSellerListItemsOri = new ArrayList<LooclDataStructure.LooclSellerListItem>();
	/**
	 * The list the adapter displays: the master items whose isScheduled matches the selected
	 * segment.
	 */
	List<LooclDataStructure.LooclSellerListItem> looclSellerListItems = new ArrayList<LooclDataStructure.LooclSellerListItem>();
	LooclDataStructure looclDataStructure = new LooclDataStructure();
	LooclSellerListAdapter looclSellerListAdapter;
	LooclApiConnection looclApiConnection;
	
	/**
	 * Selected segment, where true means scheduled; it starts true, so the first load shows
	 * scheduled deals.
	 */
	boolean isScheduled = true;
	JSONArray seller_all_deals;
	/**
	 * totalPoint is the number of ids to fetch, nowPoint is the index of the next id a task reads,
	 * and donePoint counts tasks whose onPostExecute has run; all three are reset in onResume.
	 */
	int totalPoint = 0;
	int nowPoint = 0;
	int donePoint = 0;
	/**
	 * Set by any failing task and read once, when the last task finishes, so a batch shows at most
	 * one error toast.
	 */
	boolean apiError = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
	        
		looclApiConnection = new LooclApiConnection(getApplication());

		ListView list = (ListView) findViewById(R.id.list);
		no_item_text = (ImageView) findViewById(R.id.no_item_text);
		no_item_text.setVisibility(View.GONE);
		// The adapter gets both lists and the empty-state image, so it works on the same objects
		// this activity clears and refills.
		looclSellerListAdapter = new LooclSellerListAdapter(this, R.layout.loocl_seller_list_item_scroll, looclSellerListItems, getApplication(), looclSellerListItemsOri, no_item_text);
		list.setAdapter(looclSellerListAdapter);

		scheduled = (TextView) findViewById(R.id.scheduled);
		unscheduled = (TextView) findViewById(R.id.unscheduled);
		
		bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
		
		man = (ImageView) findViewById(R.id.man);
		setting = (ImageView) findViewById(R.id.setting);
		
		man.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// finish() after starting the profile screen removes this list from the back
				// stack.
				Intent i = new Intent(LooclSellerDealMainActivity.this, LooclSellerProfileActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		setting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LooclSellerDealMainActivity.this, LooclSettingActivity.class);
				startActivity(i);
				finish();
			}
		});		
		
		scheduled.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The analytics event is sent on every tap, even when this segment is already
				// selected.
				looclApiConnection.SendAnalyticsTrack("(Seller) Scheduled Deals List");
				
				// Only a switch from the other segment refilters; tapping the selected segment
				// changes nothing else.
				if(isScheduled == false){
					scheduled.setBackgroundResource(R.drawable.seg_bar_left_pressed);
					unscheduled.setBackgroundResource(R.drawable.seg_bar_right);
					isScheduled = true;
					
					// isScheduled was just set to true, so only the first branch runs and items
					// with isScheduled true are kept. No sort runs here, so rows keep the master
					// list's order.
					looclSellerListItems.clear();
					for(int i=0; i<looclSellerListItemsOri.size(); i++){
						if(isScheduled == true){
							if(looclSellerListItemsOri.get(i).isScheduled == true){
								looclSellerListItems.add(looclSellerListItemsOri.get(i));
							}
						}
						else{
							if(looclSellerListItemsOri.get(i).isScheduled == false){
								looclSellerListItems.add(looclSellerListItemsOri.get(i));
							}
						}
					}
					looclSellerListAdapter.notifyDataSetChanged();
					
					// With no matching items, the empty image matches the segment, e.g.
					// empty_scheduled right after switching to scheduled.
					if(looclSellerListItems.size() > 0){
						no_item_text.setVisibility(View.GONE);
					}
					else{
						no_item_text.setVisibility(View.VISIBLE);
						
						if(isScheduled == true){
							no_item_text.setImageResource(R.drawable.empty_scheduled);
						}
						else{
							no_item_text.setImageResource(R.drawable.empty_unscheduled);
						}
					}
				}
			}
		});
		
		unscheduled.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				looclApiConnection.SendAnalyticsTrack("(Seller) Unscheduled Deals List");
				
				// Mirror of the scheduled handler: it switches only from scheduled, and its loop
				// keeps items whose isScheduled is false.
				if(isScheduled == true){
					scheduled.setBackgroundResource(R.drawable.seg_bar_left);
					unscheduled.setBackgroundResource(R.drawable.seg_bar_right_pressed);
					isScheduled = false;
					
					looclSellerListItems.clear();
					for(int i=0; i<looclSellerListItemsOri.size(); i++){
						if(isScheduled == true){
							if(looclSellerListItemsOri.get(i).isScheduled == true){
								looclSellerListItems.add(looclSellerListItemsOri.get(i));
							}
						}
						else{
							if(looclSellerListItemsOri.get(i).isScheduled == false){
								looclSellerListItems.add(looclSellerListItemsOri.get(i));
							}
						}
					}
					looclSellerListAdapter.notifyDataSetChanged();

					if(looclSellerListItems.size() > 0){
						no_item_text.setVisibility(View.GONE);
					}
					else{
						no_item_text.setVisibility(View.VISIBLE);
						
						if(isScheduled == true){
							no_item_text.setImageResource(R.drawable.empty_scheduled);
						}
						else{
							no_item_text.setImageResource(R.drawable.empty_unscheduled);
						}
					}
				}
			}
		});
		
		// No finish() here, so Back from the create screen returns to this activity and onResume
		// reloads the deals.
		bottom_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LooclSellerDealMainActivity.this, LooclSellerCreateNewDealActivity.class);
				startActivity(i);
			}
		});
	}

	protected void onResume(){
		super.onResume();
		// Paired with LooclApplication.activityPaused in onPause.
		LooclApplication.activityResumed();

		try{
			System.gc();
			// Both lists are emptied and the adapter is notified before fetching, so old rows are
			// not shown while the new batch loads.
			looclSellerListItemsOri.clear();
			looclSellerListItems.clear();
			looclSellerListAdapter.notifyDataSetChanged();
			seller_all_deals = null;
			// A missing key falls back to "[]", which has length 0 and leads to the empty-state
			// branch.
			seller_all_deals = new JSONArray(preferences.getString("seller_all_deals", "[]"));
			if(seller_all_deals.length() > 0){
				// One fetch per id. With ids [12, 40, 7], three tasks start and the dialog stays
				// up until donePoint reaches 3.
				totalPoint = seller_all_deals.length();
				nowPoint = 0;
				donePoint = 0;
				apiError = false;
				// Only the last task to reach onPostExecute dismisses this dialog.
				psDialog = ProgressDialog.show(this, "Message", "Fetching data, please wait...");
				// one task per deal; each task reads the deal id at nowPoint and advances it
				for(int i=0; i<totalPoint; i++){
					new GetDealAsyncTask().execute();
				}
			}
			else{
				// With no ids, no dialog or task starts; the empty image for the current segment
				// appears at once.
				no_item_text.setVisibility(View.VISIBLE);

				if(isScheduled == true){
					no_item_text.setImageResource(R.drawable.empty_scheduled);
				}
				else{
					no_item_text.setImageResource(R.drawable.empty_unscheduled);
				}
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	protected void onPause(){
		super.onPause();
		LooclApplication.activityPaused();
	}
	
	/**
	 * Orders deals by ascending start_time, compared as numbers through Double.valueOf.
	 */
	public class StartTimeComparator implements Comparator<LooclDataStructure.LooclSellerListItem> {
		@Override
		public int compare(LooclDataStructure.LooclSellerListItem arg0, LooclDataStructure.LooclSellerListItem arg1) {
			return Double.valueOf(arg0.start_time).compareTo(Double.valueOf(arg1.start_time));
		}
	}
	
	class GetDealAsyncTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Status from GetSingleDeal: 1 or 3 means the deal can be read back by id, while 0 or 2
		 * flags an error. 2 is also set here when the id cannot be read.
		 */
		int loginResult = 0;
		int pp = nowPoint;
		/**
		 * Kept so that onPostExecute can look up the item fetched for this same id.
		 */
		String idString = "";
		
		@Override
	    protected Integer doInBackground(String... param) {
			try{
				// Reads the id at the shared index nowPoint, which is advanced only after the
				// network call returns; getInt requires the ids to be JSON integers.
				idString = String.valueOf(seller_all_deals.getInt(nowPoint));
				loginResult = looclApiConnection.GetSingleDeal(idString);
			}
			catch(JSONException e){
				e.printStackTrace();
				loginResult = 2;
			}
			nowPoint++;
			
			// The return value is unused; onPostExecute acts on the loginResult field.
			return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        
	        if(loginResult == 0){
				apiError = true;
	        }
	        else if(loginResult == 1 || loginResult == 3){
	        	// Only the first matching item is added. An empty result adds nothing and does not
	        	// set apiError.
	        	List<LooclDataStructure.LooclSellerListItem> item = looclApiConnection.GetSingleDealItemFromId(idString);
	        	if(item.size() > 0){
	        		looclSellerListItemsOri.add(item.get(0));
	        	}
			}
	        else if(loginResult == 2){
	        	apiError = true;
	        }
	        
	        // Only the last task to finish filters, sorts and refreshes the view. Earlier tasks
	        // only add to the master list. donePoint counts finished tasks here on the main
	        // thread; nowPoint may reach totalPoint before any of them has been handled.
	        if(++donePoint == totalPoint){// finished all
	        	psDialog.dismiss();
	        	
	        	// Error message
	        	if(apiError == true){
					// The toast comes after the dialog closes and before the list is built, so the
					// deals that did load are still shown.
					Toast.makeText(LooclSellerDealMainActivity.this, "Error occurred during fetching data. Please Try again later.", Toast.LENGTH_SHORT).show();
	        	}

	    		// Rebuilds the displayed list from the master list for whichever segment is
	    		// selected when the last task finishes.
	    		looclSellerListItems.clear();
	    		for(int i=0; i<looclSellerListItemsOri.size(); i++){
	    			if(isScheduled == true){
	    				if(looclSellerListItemsOri.get(i).isScheduled == true){
	    					looclSellerListItems.add(looclSellerListItemsOri.get(i));
	    				}
	    			}
	    			else{
	    				if(looclSellerListItemsOri.get(i).isScheduled == false){
	    	    			looclSellerListItems.add(looclSellerListItemsOri.get(i));
	    	    		}
	    			}
	    		}

	    		// The sort runs only when there are at least two items, so that order follows
	    		// start_time rather than the order in which fetches finished.
	    		if(looclSellerListItems.size() > 1){
        			Collections.sort(looclSellerListItems, new StartTimeComparator());
        		}

	    		looclSellerListAdapter.notifyDataSetChanged();

	    		if(looclSellerListItems.size() > 0){
	    			no_item_text.setVisibility(View.GONE);
	    		}
	    		else{
	    			// No deal matched the segment, possibly because every fetch failed, so the
	    			// segment's empty image is shown.
	    			no_item_text.setVisibility(View.VISIBLE);

	    			if(isScheduled == true){
	    				no_item_text.setImageResource(R.drawable.empty_scheduled);
	    			}
	    			else{
	    				no_item_text.setImageResource(R.drawable.empty_unscheduled);
	    			}
	    		}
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
