/*
 * Settings screen that shows and edits the user's name, email and password, home postcode,
 * notification range and switch, and Facebook link, keeping every value in the default
 * SharedPreferences through one shared editor. Each edit sets needToUpdate. Each navigation
 * control first calls CheckForUpdate and sets goToWhere. If needToUpdate is set, it runs
 * UpdateAsyncTask, whose success or failure path ends in GoToNextPageSelection; otherwise it calls
 * GoToNextPageSelection directly. Credential changes and Facebook linking run through dialogs and
 * AsyncTasks that write their inputs and results back into preferences. Postcode edits travel
 * through setting_* preference copies that onCreate seeds and onResume compares.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

/**
 * Holds all screen state in fields shared by the listeners, the inner AsyncTasks and the helper
 * methods. The stored "LoginPage" value picks the mode: "0" is buyer, anything else is seller.
 */
public class LooclSettingActivity extends Activity{
	
	/**
	 * km1, km2 and km5 select a notification_range of 1, 2 or 5; ButtomUIChanges highlights the
	 * one matching the stored value.
	 */
	ImageView km1,km2,km5,heart,pin,man,fb_switch,notification_switch;
	RelativeLayout navigation_bar,navigation_bar2;
	TextView home_value,location;
	EditText account_name,account_psd,first_name_value,last_name_value;
	View fake_psd_layout;
	
	/** Shared Preferences variables */
	static SharedPreferences preferences;
	/**
	 * Every listener, dialog and task writes through this single editor. A commit therefore
	 * flushes all puts still pending on it, not only the ones made just before.
	 */
	static SharedPreferences.Editor editor;
	
	/**
	 * Its update, credential, verify and logout calls take no arguments. This activity commits the
	 * values they need to preferences before starting them, for example new_username, old_psd and
	 * new_psd before UpdatingCredentials.
	 */
	LooclApiConnection looclApiConnection;
	
	/** progress dialog */
	ProgressDialog psDialog;
	
	/**
	 * finalEmail and finalPsd hold the last confirmed credentials, and firstName and lastName the
	 * names loaded at creation; CheckForUpdate compares all four. storedFB is the facebook_id
	 * present when the screen opened, used to skip server verification when the same account is
	 * linked again.
	 */
	String finalEmail="",finalPsd="",firstName="",lastName="",storedFB="";
	/**
	 * Set by any edit; when true, leaving the screen first sends the profile to the server through
	 * UpdateAsyncTask.
	 */
	boolean needToUpdate=false;
	/**
	 * GoToNextPageSelection reads this after UpdateAsyncTask finishes, so every caller sets it
	 * before starting the task.
	 */
	int goToWhere=0;//0 - home | 1 - near me | 2- favourite | 3 - seller | 4 - log out
	/**
	 * isChecked mirrors whether a Facebook account is linked. notificationIsChecked is false only
	 * when max_notifications is stored as "0".
	 */
	boolean isChecked=false;
	boolean notificationIsChecked=false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_setting);
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The static preferences and editor are reassigned on every creation of this activity.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		looclApiConnection = new LooclApiConnection(getApplication());
		
		location = (TextView)findViewById(R.id.location);
		heart = (ImageView)findViewById(R.id.heart);
		pin = (ImageView)findViewById(R.id.pin);
		man = (ImageView)findViewById(R.id.man);
		navigation_bar = (RelativeLayout)findViewById(R.id.navigation_bar);
		navigation_bar2 = (RelativeLayout)findViewById(R.id.navigation_bar2);
		
		RelativeLayout bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
		ImageView switch_mode = (ImageView)findViewById(R.id.switch_mode);
		ImageView switch_mode2 = (ImageView)findViewById(R.id.switch_mode2);
		
		RelativeLayout range_layout = (RelativeLayout)findViewById(R.id.range_layout);
		TextView range_des = (TextView)findViewById(R.id.range_des);
		LinearLayout range_bar_layout = (LinearLayout)findViewById(R.id.range_bar_layout);
		RelativeLayout notification_layout = (RelativeLayout)findViewById(R.id.notification_layout);
		notification_switch = (ImageView)findViewById(R.id.notification_switch);
		
		home_value = (TextView)findViewById(R.id.home_value);
		account_name = (EditText)findViewById(R.id.account_name);
		account_psd = (EditText)findViewById(R.id.account_psd);
		fb_switch = (ImageView)findViewById(R.id.fb_switch);
		
		first_name_value=(EditText)findViewById(R.id.first_name_value);
		last_name_value=(EditText)findViewById(R.id.last_name_value);
		fake_psd_layout=findViewById(R.id.fake_psd_layout);
		
		km1 = (ImageView)findViewById(R.id.km1);
		km2 = (ImageView)findViewById(R.id.km2);
		km5 = (ImageView)findViewById(R.id.km5);
		
		// Edit fields and comparison copies are loaded from the same keys, so CheckForUpdate sees
		// no change until the user edits something.
		first_name_value.setText(preferences.getString("first_name",""));
		last_name_value.setText(preferences.getString("last_name",""));
		firstName=preferences.getString("first_name","");
		lastName=preferences.getString("last_name","");
		
		account_name.setText(preferences.getString("username",""));
		account_psd.setText(preferences.getString("psd",""));
		
		finalEmail = preferences.getString("username","");
		finalPsd = preferences.getString("psd","");
		
		// Shows the stored range before any km button is pressed; a missing value counts as "2".
		ButtomUIChanges();
		
		if(preferences.getString("facebook_id","").equals(""))
			isChecked = false;
		else
			isChecked = true;
		// Because isChecked was just derived from facebook_id, this call only sets the icon here.
		// When linked, no session is opened because facebook_id is non-empty. When unlinked, it
		// clears keys that are already empty.
		checkFBStatusForDisplay();
		// Read after the call above, which leaves facebook_id unchanged in both cases, so this is
		// the value at screen start.
		storedFB = preferences.getString("facebook_id","");
		
		// A missing key defaults to a non-"0" value, so notifications count as on.
		if(preferences.getString("max_notifications","9999999").equals("0"))
			notificationIsChecked = false;
		else
			notificationIsChecked = true;
		notificationDisplay();
		
		notification_switch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle stores its value at once; needToUpdate makes the server copy follow
				// when the user leaves.
				needToUpdate=true;
				notificationIsChecked = !notificationIsChecked;
				if(notificationIsChecked)
					editor.putString("max_notifications","9999999");
				else
					editor.putString("max_notifications","0");
				editor.commit();
				
				notificationDisplay();
				
			}
			
		});
		
		fb_switch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkFBStatusForDisplay does the real work. Turning the switch on starts the
				// Facebook login flow; turning it off either unlinks or refuses and flips back.
				needToUpdate=true;
				isChecked = !isChecked;
				checkFBStatusForDisplay();
				
			}
			
		});
		
		home_value.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Committed before the postcode screen starts, so the flag is already stored when
				// that screen reads preferences. The chosen postcode comes back through the
				// setting_* keys checked in onResume.
				editor.putBoolean("selectPostcodeComeFromSetting", true);
				editor.commit();
				Intent i = new Intent(LooclSettingActivity.this,LooclSelectPostcodeActivity.class);
				startActivity(i);
				
			}
			
		});
		
		account_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no stored username, the dialog sets first credentials; otherwise it changes
				// existing ones. Clicks and focus on both credential fields, and clicks on
				// fake_psd_layout, all use this same choice.
				if(preferences.getString("username","").equals(""))
					ShowSetUserNameAlert();
				else
					ShowChangePsdAlert();
				
			}
			
		});
		account_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(preferences.getString("username","").equals(""))
						ShowSetUserNameAlert();
					else
						ShowChangePsdAlert();
				}
			}
			
		});
		// Disabled so the password can only change through the dialogs, which validate it.
		account_psd.setEnabled(false);
		account_psd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(preferences.getString("username","").equals(""))
					ShowSetUserNameAlert();
				else
					ShowChangePsdAlert();
			}
			
		});
		account_psd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(preferences.getString("username","").equals(""))
						ShowSetUserNameAlert();
					else
						ShowChangePsdAlert();
				}
			}
			
		});
		fake_psd_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(preferences.getString("username","").equals(""))
					ShowSetUserNameAlert();
				else
					ShowChangePsdAlert();
				
			}
			
		});
		
		switch_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Runs first so that edited names are stored and needToUpdate is set before the
				// branch below decides whether to update.
				CheckForUpdate();
				
				if(preferences.getString("LoginPage","").equals("0")){//buyer

					// A buyer with no seller_id must already have an email and password before
					// becoming a seller. goToWhere 3 then sends them to the seller sign-up page.
					if(preferences.getString("seller_id","").equals("")){//no seller information
						if(preferences.getString("username","").equals("")){//no password setup
							Toast.makeText(LooclSettingActivity.this, "With upgrading to be a seller, please provide your email address as username and a valid password.", Toast.LENGTH_LONG).show();
						}
						else{
							goToWhere = 3;
							if(needToUpdate){
								psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
								new UpdateAsyncTask().execute();
								
							}
							else
								GoToNextPageSelection();
						}
					}
					else{//has seller information
						// LoginPage is flipped before the update starts. With goToWhere 0,
						// GoToNextPageSelection then reads "1" and opens the seller main screen,
						// not the buyer one.
						editor.putString("LoginPage","1");
		    		    editor.commit();
		    		    
		    		    if(needToUpdate){
		    		    	goToWhere = 0;
		    		    	psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
							new UpdateAsyncTask().execute();
							
		    		    }
		    		    else{
		    		    	Intent i = new Intent(LooclSettingActivity.this,LooclSellerDealMainActivity.class);
		    	            ComponentName cn = i.getComponent();
		    	            // makeRestartActivityTask starts the target as the root of a fresh
		    	            // task. finish removes this screen, so back does not return to
		    	            // settings.
		    	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
		    	            startActivity(i2);
		    		    	finish();
		    		    }
					}
					
				}
				else{//seller
					// From seller mode the stored mode becomes "0", so goToWhere 0 later resolves
					// to the buyer main screen.
					editor.putString("LoginPage","0");
					editor.commit();
					if(needToUpdate){
						goToWhere = 0;
		    		    psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
						new UpdateAsyncTask().execute();
					}
					else{
		    		    Intent i = new Intent(LooclSettingActivity.this,LooclBuyerDealMainActivity.class);
	    	            ComponentName cn = i.getComponent();
	    	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	    	            startActivity(i2);
	    		    	finish();
		    		    
					}
				}
				
			}
			
		});
		
		switch_mode2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same logic as switch_mode. Only one of the two is shown: switch_mode2 appears
				// for a buyer without seller_id, switch_mode otherwise.
				CheckForUpdate();
				
				if(preferences.getString("LoginPage","").equals("0")){//buyer

					if(preferences.getString("seller_id","").equals("")){//no seller information
						if(preferences.getString("username","").equals("")){//no password setup
							Toast.makeText(LooclSettingActivity.this, "With upgrading to be a seller, please provide your email address as username and a valid password.", Toast.LENGTH_LONG).show();
						}
						else{
							goToWhere = 3;
							if(needToUpdate){
								psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
								new UpdateAsyncTask().execute();
								
							}
							else
								GoToNextPageSelection();
						}
					}
					else{//has seller information
						editor.putString("LoginPage","1");
		    		    editor.commit();
		    		    
		    		    if(needToUpdate){
		    		    	goToWhere = 0;
		    		    	psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
							new UpdateAsyncTask().execute();
							
		    		    }
		    		    else{
		    		    	Intent i = new Intent(LooclSettingActivity.this,LooclSellerDealMainActivity.class);
		    	            ComponentName cn = i.getComponent();
		    	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
		    	            startActivity(i2);
		    		    	finish();
		    		    }
					}
					
				}
				else{//seller
					editor.putString("LoginPage","0");
					editor.commit();
					if(needToUpdate){
						goToWhere = 0;
		    		    psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
						new UpdateAsyncTask().execute();
					}
					else{
		    		    Intent i = new Intent(LooclSettingActivity.this,LooclBuyerDealMainActivity.class);
	    	            ComponentName cn = i.getComponent();
	    	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	    	            startActivity(i2);
	    		    	finish();
	    		    }
				}
				
			}
			
		});
		
		km1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores range "1"; km2 and km5 below store "2" and "5". Each re-renders the
				// highlight through ButtomUIChanges.
				needToUpdate=true;
				editor.putString("notification_range","1");
	    	    editor.commit();
				ButtomUIChanges();
				
			}
			
		});
		
		km2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate=true;
				editor.putString("notification_range","2");
	    	    editor.commit();
				ButtomUIChanges();
				
			}
			
		});
		
		km5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				needToUpdate=true;
				editor.putString("notification_range","5");
	    	    editor.commit();
				ButtomUIChanges();
				
			}
			
		});
		
		bottom_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckForUpdate();
				// Logout path. Whether the pending update succeeds or fails, GoToNextPageSelection
				// with 4 then starts LogoutAsyncTask.
				goToWhere = 4;
				if(needToUpdate){
					psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
					new UpdateAsyncTask().execute();
				}
				else
					GoToNextPageSelection();
				
			}
			
		});
		
		pin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CheckForUpdate();
				// pin and location both use 1, the deal main screen for the current mode; man and
				// heart use 2.
				goToWhere = 1;
				if(needToUpdate){
					psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
					new UpdateAsyncTask().execute();
				}
				else
					GoToNextPageSelection();
			}
			
		});
		
		man.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CheckForUpdate();
				goToWhere = 2;
				if(needToUpdate){
					psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
					new UpdateAsyncTask().execute();
				}
				else
					GoToNextPageSelection();
			}
			
		});
		
		location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CheckForUpdate();
				goToWhere = 1;
				if(needToUpdate){
					psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
					new UpdateAsyncTask().execute();
				}
				else
					GoToNextPageSelection();
			}
			
		});
		
		heart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CheckForUpdate();
				goToWhere = 2;
				if(needToUpdate){
					psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Updating data, please wait...");
					new UpdateAsyncTask().execute();
				}
				else
					GoToNextPageSelection();
			}
			
		});

		// Buyer mode shows navigation_bar and the range and notification controls. Seller mode
		// shows navigation_bar2, hides those controls, and reuses heart as an account icon; its
		// goToWhere 2 leads to the seller profile.
		if(preferences.getString("LoginPage","").equals("0")){
			
	        navigation_bar.setVisibility(View.VISIBLE);
	        navigation_bar2.setVisibility(View.INVISIBLE);
	        
	        heart.setImageResource(R.drawable.icon_fav_idle);
	        
	        if(preferences.getString("seller_id","").equals("")){
		        switch_mode.setVisibility(View.GONE);
		        switch_mode2.setVisibility(View.VISIBLE);
	        }
	        else{
		        switch_mode.setVisibility(View.VISIBLE);
		        switch_mode2.setVisibility(View.GONE);
	        }
		}
		else{
		        
		    navigation_bar.setVisibility(View.INVISIBLE);
	        navigation_bar2.setVisibility(View.VISIBLE);
	        
	        heart.setImageResource(R.drawable.nav_account);
	           
	        switch_mode.setImageResource(R.drawable.button_switchbuyer);
	        switch_mode2.setVisibility(View.GONE);
	        
	        range_layout.setVisibility(View.GONE);
	        range_des.setVisibility(View.GONE);
	        range_bar_layout.setVisibility(View.GONE);
	        notification_layout.setVisibility(View.GONE);
		}
		
		// Seeds the setting_* copies with the live postcode values. onResume then sees a
		// difference only if something rewrote the copies while another screen was in front.
		editor.putString("setting_postcode_name",preferences.getString("postcode_name",""));
		editor.putString("setting_postcode",preferences.getString("postcode",""));
		editor.putString("setting_postcode_id",preferences.getString("postcode_id",""));
		editor.commit();
		
		// Only a request; the runtime may ignore it.
		System.gc();
		
	}
	
	/**
	 * Sends the profile while the progress dialog shown by the caller is up. Codes 1 and 3 count
	 * as success; 0 and 2 both go to failedToUpdate. So leaving the screen is never blocked by a
	 * failed update. Any other code only dismisses the dialog and stays on this screen.
	 */
	class UpdateAsyncTask extends AsyncTask<String, Integer, Integer> {
	    
	    /**
	     * The server result travels through this field rather than the task's return value, so
	     * onPostExecute ignores its argument.
	     */
	    int loginResult=0;

	    public UpdateAsyncTask() {
	    	
	    }

	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Integer doInBackground(String... param) {
	    	
	    	// Runs on the worker thread; only the field is touched here, and the UI is updated in
	    	// onPostExecute.
	    	loginResult = looclApiConnection.SellerProfileUpdate();
	    	
	    	return null;
	    }
	    

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        psDialog.dismiss();
	        
	        if(loginResult==0){//server error
	        	
	        	failedToUpdate();
				
			}
	        else if(loginResult==1||loginResult==3){//success
	        
	        	looclApiConnection.SendAnalyticsEvent(3, "Updated Settings", preferences.getString("first_name",""), -1L);
	        	Toast.makeText(LooclSettingActivity.this, "Profile data updated.", Toast.LENGTH_SHORT).show();
	        	// Cleared only after a confirmed update; failedToUpdate sets it to true instead.
	        	editor.putBoolean("seller_info_need_to_update", false);
	        	editor.commit();
	        	
	        	GoToNextPageSelection();
	        }
	        else if(loginResult==2){
	        	failedToUpdate();
	        }
	        
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the progress given from doInBackground() */
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }

	    /** Invoked on the UI thread before the task is executed. */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	}

	
	/**
	 * Silent retry scheduled by failedToUpdate, with no dialog and no navigation. On codes 1 or 3
	 * it clears seller_info_need_to_update; on any other code the flag stays true.
	 */
	class UpdateBackgroundAsyncTask extends AsyncTask<String, Integer, Integer> {
	    
	    int loginResult=0;

	    public UpdateBackgroundAsyncTask() {
	    	
	    }

	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Integer doInBackground(String... param) {
	    	
	    	loginResult = looclApiConnection.SellerProfileUpdate();
	    	
	    	return null;
	    }
	    

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        if(loginResult==1||loginResult==3){
	        	editor.putBoolean("seller_info_need_to_update", false);
	        	editor.commit();
	        }
	        
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the progress given from doInBackground() */
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }

	    /** Invoked on the UI thread before the task is executed. */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	}
	
	/**
	 * Logs out on the server. Only on codes 1 or 3 does it wipe the local account, seller and
	 * postcode data and restart the task at the welcome screen. Codes 0 and 2 only show a message
	 * and keep the user on this screen.
	 */
	class LogoutAsyncTask extends AsyncTask<String, Integer, Integer> {
		
		int loginResult=0;
		
	    public LogoutAsyncTask() {
	    	
	    }

	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Integer doInBackground(String... param) {
	    	
	    	loginResult = looclApiConnection.Logout();
	    	
	    	return null;
	    }
	    

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        psDialog.dismiss();
	        
	        if(loginResult==0){//server error
				
	        	Toast.makeText(LooclSettingActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				
			}
	        else if(loginResult==1||loginResult==3){//success
	        	
	        	// Resets account, Facebook, seller and postcode keys to empty values, and
	        	// favourites and seller_all_deals to "[]". Notification settings go back to the
	        	// same defaults the screen assumes when keys are missing: switch on and range "2".
	        	editor.putString("first_name","");
	        	editor.putString("last_name","");
	        	editor.putString("postcode","");
	        	editor.putString("access_token","");
	        	editor.putString("username","");
	        	editor.putString("psd","");
	        	editor.putString("facebook_id","");
	        	editor.putString("facebook_detail","");
	        	editor.putString("favourites","[]");
	        	editor.putString("seller_id","");
	        	editor.putString("seller_store_name","");
	        	editor.putString("seller_store_number","");
	        	editor.putString("seller_store_address","");
	        	editor.putString("seller_store_lat","");
	        	editor.putString("seller_store_lon","");
	        	editor.putString("seller_store_category","");
	        	editor.putString("seller_storefront_img_name","");
	        	editor.putString("seller_img_logo","");
	        	editor.putString("seller_all_deals","[]");
	        	editor.putString("seller_store_img","");
	        	editor.putString("seller_store_logo","");
	        	editor.putString("max_notifications","9999999");
	        	editor.putString("notification_range","2");
	        	editor.putString("postcode_name","");
	        	editor.putString("postcode","");
	        	editor.putString("postcode_id","");
	        	
	        	// Set together with the cleared data so the welcome screen can tell it was reached
	        	// by logging out.
	        	editor.putBoolean("from_logout",true);
	        	editor.commit();
	        	
	        	Intent i = new Intent(LooclSettingActivity.this,LooclWelcomeActivity.class);
	            ComponentName cn = i.getComponent();
	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	            startActivity(i2);
	            finish();
	        	
	        }
	        else if(loginResult==2){//service error
	        	
	        	// The message shown is whatever is stored under the preference key "Logout".
	        	Toast.makeText(LooclSettingActivity.this, preferences.getString("Logout", ""), Toast.LENGTH_SHORT).show();
	        }
	        
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the progress given from doInBackground() */
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }

	    /** Invoked on the UI thread before the task is executed. */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	}
	
	/**
	 * Marks the profile as still needing a server update and navigates right away. One background
	 * retry follows after 20000 ms, that is 20 seconds. The Handler is created here on the UI
	 * thread, since the only caller is onPostExecute. The posted runnable runs whether or not this
	 * activity has finished by then.
	 */
	void failedToUpdate(){
    	editor.putBoolean("seller_info_need_to_update", true);
    	editor.commit();
    	
    	GoToNextPageSelection();
    	Handler handler = new Handler();
        Runnable update_runnable = new Runnable(){
            @Override
            public void run(){
            	new UpdateBackgroundAsyncTask().execute();
            }
        };
        handler.postDelayed(update_runnable, 20000);
	}
	
	/**
	 * Expects the dialogs to have committed new_username, old_psd and new_psd before it starts. On
	 * codes 1 or 3 it copies new_username and new_psd into username and psd, refreshes the fields,
	 * and aligns finalEmail and finalPsd with them. CheckForUpdate then sees no credential
	 * difference from this change.
	 */
	class UpdatingCredentialsAsyncTask extends AsyncTask<String, Integer, Integer> {
	    
	    int loginResult=0;

	    public UpdatingCredentialsAsyncTask() {
	    	
	    }

	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Integer doInBackground(String... param) {
	    	
	    	loginResult = looclApiConnection.UpdatingCredentials();
	    	
	    	return null;
	    }
	    

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        psDialog.dismiss();
	        
	        // On failure, username and psd keep their earlier values and the new_* keys stay as
	        // the dialog wrote them.
	        if(loginResult==0){//server error
				
	        	Toast.makeText(LooclSettingActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				
			}
	        else if(loginResult==1||loginResult==3){//success
	        	editor.putString("username", preferences.getString("new_username",""));
        		editor.putString("psd", preferences.getString("new_psd",""));
        		editor.commit();
        		
        		account_name.setText(preferences.getString("username",""));
            	account_psd.setText(preferences.getString("psd",""));
            	
            	finalEmail = preferences.getString("username","");
            	finalPsd = preferences.getString("psd","");

	        }
	        else if(loginResult==2){//service error
	        	
	        	Toast.makeText(LooclSettingActivity.this, "An error occurred during updating credentials. Please try again later.", Toast.LENGTH_SHORT).show();
	        }
	        
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the progress given from doInBackground() */
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }

	    /** Invoked on the UI thread before the task is executed. */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	}
	
	/**
	 * On codes 1 or 3 it reloads the stored credentials into the fields and marks the profile for
	 * update. On code 0 or 2 it clears username and psd both on screen and in preferences, so the
	 * account stays without credentials.
	 */
	class VerifyEmailAsyncTask extends AsyncTask<String, Integer, Integer> {
	    
	    int loginResult=0;

	    public VerifyEmailAsyncTask() {
	    	
	    }

	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Integer doInBackground(String... param) {
	    	
	    	loginResult = looclApiConnection.VerifyEmail();
	    	
	    	return null;
	    }
	    

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        psDialog.dismiss();
	        
	        if(loginResult==0){//server error
				
	        	Toast.makeText(LooclSettingActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				
				account_name.setText("");
				account_psd.setText("");
				finalEmail = "";
				finalPsd = "";
				
				editor.putString("username", "");
				editor.putString("psd", "");
				editor.commit();
			}
	        else if(loginResult==1||loginResult==3){//success
	        	
	        	account_name.setText(preferences.getString("username",""));
	        	account_psd.setText(preferences.getString("psd",""));
	        	finalEmail = preferences.getString("username","");
				finalPsd = preferences.getString("psd","");
				
				needToUpdate=true;
				
	        }
	        else if(loginResult==2){//service error
	        	
	        	Toast.makeText(LooclSettingActivity.this, "Sorry, a user with this email address already exists. Please register with a different email address or enter as an existing user if you are already registered.", Toast.LENGTH_SHORT).show();
	        	
	        	account_name.setText("");
	        	account_psd.setText("");
	        	finalEmail = "";
	        	finalPsd = "";
	        	
	        	editor.putString("username", "");
				editor.putString("psd", "");
				editor.commit();
	        }
	        
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the progress given from doInBackground() */
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }

	    /** Invoked on the UI thread before the task is executed. */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	}
	
	/**
	 * Collects the first email and password. Checks run in this order: match, then length, then
	 * empty fields. For example, "abc" typed in both password fields passes the match check and
	 * fails at length 3 < 6. The dialog closes on either button even when a check fails, so the
	 * user must open it again.
	 */
	void ShowSetUserNameAlert(){
		
		AlertDialog.Builder editDialog = new AlertDialog.Builder(this);
        editDialog.setTitle("Set User Name");
        
        LayoutInflater factory = getLayoutInflater();
        final View child = factory.inflate(R.layout.dialog_loocl_setting_without_email, null);
        final EditText email = (EditText)child.findViewById(R.id.email);
        final EditText psd = (EditText)child.findViewById(R.id.psd);
        final EditText confirm_psd = (EditText)child.findViewById(R.id.confirm_psd);
        editDialog.setView(child);
        
        editDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            	if(!psd.getText().toString().equals(confirm_psd.getText().toString()))
            		Toast.makeText(LooclSettingActivity.this, "Password doesn't match the confirm password field.", Toast.LENGTH_SHORT).show();
            	else if(psd.getText().length()<6)
            		Toast.makeText(LooclSettingActivity.this, "Password must be at least 6 characters.", Toast.LENGTH_SHORT).show();
            	else if(email.getText().toString().equals("")||psd.getText().toString().equals("")||confirm_psd.getText().toString().equals("")){
            		
            		Toast.makeText(LooclSettingActivity.this, "Please fill in all the required fields.", Toast.LENGTH_SHORT).show();
            		
            	}
            	
            	else{
            		
            		editor.putString("new_username", email.getText().toString());
            		// There is no previous password yet, so old_psd is stored empty for the
            		// credential call.
            		editor.putString("old_psd", "");
            		editor.putString("new_psd", psd.getText().toString());
            		editor.commit();
            		
            		// Kept in psDialog so UpdatingCredentialsAsyncTask can dismiss it in
            		// onPostExecute.
            		psDialog = ProgressDialog.show(LooclSettingActivity.this, null, "Updating Credentials, please wait...");
            		new UpdatingCredentialsAsyncTask().execute();
            		
            		
            	}
            }
           });
          editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
           });
          
          AlertDialog dialog=editDialog.show();
          // Opens the soft keyboard with the dialog.
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Changes existing credentials, with the current username prefilled. Here the empty-field
	 * check runs first, then length, then match. For example, new "abcdef" with confirm "abcdeg"
	 * passes the first two checks and fails the third.
	 */
	void ShowChangePsdAlert(){
		
		AlertDialog.Builder editDialog = new AlertDialog.Builder(this);
        editDialog.setTitle("Change Email and Password");
        
        LayoutInflater factory = getLayoutInflater();
        final View child = factory.inflate(R.layout.dialog_loocl_setting_with_email, null);
        final EditText email = (EditText)child.findViewById(R.id.email);
        final EditText old_psd = (EditText)child.findViewById(R.id.old_psd);
        final EditText new_psd = (EditText)child.findViewById(R.id.psd);
        final EditText confirm_psd = (EditText)child.findViewById(R.id.confirm_psd);
        email.setText(preferences.getString("username",""));
        editDialog.setView(child);
        
        editDialog.setPositiveButton("Change", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            	if(email.getText().toString().equals("")||old_psd.getText().toString().equals("")||new_psd.getText().toString().equals("")||confirm_psd.getText().toString().equals(""))
            		Toast.makeText(LooclSettingActivity.this, "Please fill in all the required fields.", Toast.LENGTH_SHORT).show();
            	else if(new_psd.getText().length()<6)
            		Toast.makeText(LooclSettingActivity.this, "Password must be at least 6 characters.", Toast.LENGTH_SHORT).show();
            	else if(!new_psd.getText().toString().equals(confirm_psd.getText().toString()))
            		Toast.makeText(LooclSettingActivity.this, "New password doesn't match the confirm password field.", Toast.LENGTH_SHORT).show();
            	else{
            		
            		editor.putString("new_username", email.getText().toString());
            		editor.putString("old_psd", old_psd.getText().toString());
            		editor.putString("new_psd", new_psd.getText().toString());
            		editor.commit();
            		
            		psDialog = ProgressDialog.show(LooclSettingActivity.this, null, "Updating Credentials, please wait...");
            		new UpdatingCredentialsAsyncTask().execute();
            		
            	}
            }
           });
          editDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
           });
          
          AlertDialog dialog=editDialog.show();
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Turns goToWhere into the next screen, using the stored LoginPage, which the mode switch may
	 * already have flipped. Codes 0 and 1 open the buyer or seller deal main screen. Code 2 opens
	 * the buyer store screen or the seller profile. Code 3 opens seller sign-up. Code 4 logs out.
	 * Any other value does nothing.
	 */
	void GoToNextPageSelection(){
		
		if(goToWhere==0){
			
			if(preferences.getString("LoginPage","").equals("0")){
				Intent i = new Intent(LooclSettingActivity.this,LooclBuyerDealMainActivity.class);
	            ComponentName cn = i.getComponent();
	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	            startActivity(i2);
				finish();
			}
			else{
				Intent i = new Intent(LooclSettingActivity.this,LooclSellerDealMainActivity.class);
	            ComponentName cn = i.getComponent();
	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	            startActivity(i2);
				finish();
			}
			
		}
		else if(goToWhere==1){
			
			if(preferences.getString("LoginPage","").equals("0")){
				Intent i = new Intent(LooclSettingActivity.this,LooclBuyerDealMainActivity.class);
	            ComponentName cn = i.getComponent();
	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	            startActivity(i2);
				finish();
			}
			else{
				Intent i = new Intent(LooclSettingActivity.this,LooclSellerDealMainActivity.class);
	            ComponentName cn = i.getComponent();
	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	            startActivity(i2);
				finish();
			}
			
		}
		else if(goToWhere==2){
			
			if(preferences.getString("LoginPage","").equals("0")){
				Intent i = new Intent(LooclSettingActivity.this,LooclBuyerStoreMainActivity.class);
	            ComponentName cn = i.getComponent();
	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	            startActivity(i2);
				finish();
			}
			else{
				Intent i = new Intent(LooclSettingActivity.this,LooclSellerProfileActivity.class);
	            ComponentName cn = i.getComponent();
	            Intent i2 = IntentCompat.makeRestartActivityTask(cn);
	            startActivity(i2);
				finish();
			}
			
		}
		else if(goToWhere==3){
			
			// For code 3 this screen is not finished, so back from seller sign-up returns here.
			// The buyerToSeller flag is committed before the next screen starts.
			editor.putBoolean("buyerToSeller", true);
			editor.commit();
			
			Intent i = new Intent(LooclSettingActivity.this,LooclSellerPage1Activity.class);
			startActivity(i);
		}
		else if(goToWhere==4){
			
			// Logout shows its own dialog; UpdateAsyncTask has already dismissed the update dialog
			// before calling here.
			psDialog = ProgressDialog.show(LooclSettingActivity.this, "Message", "Logging out, please wait...");
			new LogoutAsyncTask().execute();
		}
		
	}
	
	/**
	 * Checks the newly stored facebook_id with the server. On code 0 or 2 it drops the link
	 * locally and turns the switch off. That call finds facebook_id now empty and only resets the
	 * icon, clearing keys that are already empty. Success marks the profile for update.
	 */
	class VerifyFBAsyncTask extends AsyncTask<String, Integer, Integer> {
	    
	    int loginResult=0;

	    public VerifyFBAsyncTask() {
	    	
	    }

	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Integer doInBackground(String... param) {
	    	
	    	loginResult = looclApiConnection.VerifyFB();
	    	
	    	return null;
	    }
	    

	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        psDialog.dismiss();
	        
	        if(loginResult==0){//server error
				
	        	Toast.makeText(LooclSettingActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
				
	        	editor.putString("facebook_id","");
	        	editor.putString("facebook_detail","");
	        	editor.commit();
	        	
	        	isChecked = false;
	        	checkFBStatusForDisplay();
			}
	        else if(loginResult==1||loginResult==3){//success
	        	
	        	needToUpdate=true;
	        	
	        }
	        else if(loginResult==2){//service error
	        	
	        	Toast.makeText(LooclSettingActivity.this, "This Facebook account has been used by another user. Please use another Facebook account instead.", Toast.LENGTH_SHORT).show();
	        	
	        	editor.putString("facebook_id","");
	        	editor.putString("facebook_detail","");
	        	editor.commit();
	        	
	        	isChecked = false;
	        	checkFBStatusForDisplay();
	        }
	        
	    }

	    /** The system calls this to perform work in the UI thread and delivers
	      * the progress given from doInBackground() */
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }

	    /** Invoked on the UI thread before the task is executed. */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    super.onActivityResult(requestCode, resultCode, data);
	    // The Facebook login and permission screens report back here. Forwarding the result lets
	    // the session change state and fire the callback set up in checkFBStatusForDisplay.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    
	}
	
	public void CheckForUpdate(){
		
		// Any difference between the stored or confirmed values and the edit fields rewrites all
		// four keys. Example: the first name loaded as "Ann" and edited to "Anna" differs, so
		// "Anna" is stored and needToUpdate becomes true. firstName itself is not changed here.
		if(!finalEmail.equals(preferences.getString("username",""))||!firstName.equals(first_name_value.getText().toString())||!lastName.equals(last_name_value.getText().toString())||!finalPsd.equals(preferences.getString("psd",""))){
			
			
			editor.putString("first_name",first_name_value.getText().toString());
        	editor.putString("last_name",last_name_value.getText().toString());
        	editor.putString("username",finalEmail);
        	editor.putString("psd",finalPsd);
        	editor.commit();
			
        	needToUpdate=true;
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with activityPaused in onPause.
		LooclApplication.activityResumed();
		if(preferences.getString("LoginPage","").equals("0")){
			looclApiConnection.SendAnalyticsTrack("(Buyer) Settings");
		}
		else{
			looclApiConnection.SendAnalyticsTrack("(Seller) Settings");
		}
		
		// Compares the setting_* copies seeded in onCreate with the live keys. Example: the live
		// postcode was "2000" and setting_postcode now reads "3000". They differ, so the live keys
		// take "3000" and the profile is marked for update.
		if(!preferences.getString("setting_postcode","").equals(preferences.getString("postcode","")) || !preferences.getString("setting_postcode_id","").equals(preferences.getString("postcode_id",""))){
			needToUpdate = true;
			
			editor.putString("postcode_name",preferences.getString("setting_postcode_name",""));
			editor.putString("postcode",preferences.getString("setting_postcode",""));
			editor.putString("postcode_id",preferences.getString("setting_postcode_id",""));
			editor.commit();
		}
		
		// With no postcode name stored, a grey prompt is shown instead of a value.
		if(preferences.getString("postcode_name","").equals("")){
			home_value.setText("Select Location");
			home_value.setTextColor(Color.parseColor("#b3b3b1"));
		}
		else{
			home_value.setText(preferences.getString("postcode_name",""));
			home_value.setTextColor(Color.parseColor("#000000"));
		}
		
	}

	void ButtomUIChanges(){
		
		// Parsed with Double.valueOf, so "2.0" also selects the 2 km icon. Any other number leaves
		// the icons as they were, and a non-numeric string throws NumberFormatException. Missing
		// values count as "2".
		if(Double.valueOf(preferences.getString("notification_range","2"))==1){
			km1.setImageResource(R.drawable.km_highlight1);
			km2.setImageResource(R.drawable.km_grey2);
			km5.setImageResource(R.drawable.km_grey5);
		}
		else if(Double.valueOf(preferences.getString("notification_range","2"))==2){
			km1.setImageResource(R.drawable.km_grey1);
			km2.setImageResource(R.drawable.km_highlight2);
			km5.setImageResource(R.drawable.km_grey5);
		}
		else if(Double.valueOf(preferences.getString("notification_range","2"))==5){
			km1.setImageResource(R.drawable.km_grey1);
			km2.setImageResource(R.drawable.km_grey2);
			km5.setImageResource(R.drawable.km_highlight5);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LooclApplication.activityPaused();
		
	}
	
	/**
	 * The icon always follows isChecked first. When linking with no facebook_id yet, a Facebook
	 * session is opened, showing login UI if needed. The callback then makes sure both "email" and
	 * "public_profile" are granted and fetches the profile. When unlinking, the link is cleared
	 * unless it is the account's only login.
	 */
	void checkFBStatusForDisplay(){
		
		if(!isChecked)
			fb_switch.setImageResource(R.drawable.button_connectfb);
		else
			fb_switch.setImageResource(R.drawable.button_disconnect);

		if(isChecked){
			if(preferences.getString("facebook_id","").equals("")){

				Session.openActiveSession(this, true, new Session.StatusCallback() {
					
					@Override
					public void call(Session session, SessionState state, Exception exception) {

						// The callback can run for several session states; work starts only once
						// the session is open.
						if (session.isOpened()) {
							List<String> PERMISSIONS= Arrays.asList("email", "public_profile");
							List<String> permissions=session.getPermissions();
							
							// When isSubsetOf says the granted permissions do not cover the
							// required list, more are requested instead of fetching the profile.
							if(!looclApiConnection.isSubsetOf(PERMISSIONS, permissions)) {
								
								Session.NewPermissionsRequest newPermissionsRequest= new Session.NewPermissionsRequest(LooclSettingActivity.this, PERMISSIONS);
								  session.requestNewReadPermissions(newPermissionsRequest);//새로 퍼미션이 부여되어서 다시 call 콜백
								  
							}
							else {
								Request re=new Request();
								 Bundle bundle=new Bundle();
								
								 // Limits the "me" response to these profile fields.
								 bundle.putString("fields", "name, age_range, id, first_name, timezone, email, locale, last_name, gender");
					             re.setParameters(bundle);
								
								re.setSession(session);
								
								re.setGraphPath("me");
								re.setCallback(new Request.Callback() {
							        
									@Override
							        public void onCompleted(Response response) {

										System.out.println("response:"+response);
							        	
										if(response.getGraphObject() != null){
											
											// The id is committed before VerifyFBAsyncTask starts,
											// and that task clears it again if verification fails.
											editor.putString("facebook_id",response.getGraphObject().getProperty("id").toString());
											editor.commit();
											
											looclApiConnection.WriteFaceBookDetail(response);
											
											// Relinking the same account that was linked when the
											// screen opened skips the server check.
											if(!storedFB.equals(response.getGraphObject().getProperty("id").toString())){
												psDialog = ProgressDialog.show(LooclSettingActivity.this, null, "Verifying facebook account, please wait...");
												new VerifyFBAsyncTask().execute();
											}
											
										}
										else{
											
											Toast.makeText(LooclSettingActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
										}
									}
								});
								  
								re.executeAsync();
								
								
								
							}
						}
						
					}
					
				});
				
			}
			
		}else{
			
			// A user with no email login who is still linked cannot unlink. The switch flips back,
			// and the recursive call, now with isChecked true and facebook_id set, only restores
			// the icon.
			if(preferences.getString("username","").equals("")&&!preferences.getString("facebook_id","").equals("")){
				
				Toast.makeText(LooclSettingActivity.this, "You are not allowed to unlink your Facebook account without setting an email and password.", Toast.LENGTH_SHORT).show();
				isChecked = true;
				checkFBStatusForDisplay();
				
			}
			else{
				// Unlinking is local only; the server copy changes through the update sent on
				// leaving, since the switch click set needToUpdate.
				editor.putString("facebook_id","");
				editor.putString("facebook_detail","");
				editor.commit();
				
			}
			
		}
		
	}
	
	/**
	 * Only swaps the switch image; the stored value is written by the click listener.
	 */
	void notificationDisplay(){
		
		if(notificationIsChecked)
			notification_switch.setImageResource(R.drawable.switch_on);
		else
			notification_switch.setImageResource(R.drawable.switch_off);
	}
	
}
