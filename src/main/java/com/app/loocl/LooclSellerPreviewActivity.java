/*
 * Shows a preview of a seller's new or edited deal and submits it when the seller confirms. Every
 * value comes from the app's default SharedPreferences, which earlier screens fill in. onCreate
 * builds the description, discount percentage and prices according to the deal mode, then builds
 * the schedule text. The confirm button starts a create or update AsyncTask, chosen by
 * "deal_edit_mode", which calls LooclApiConnection in the background. On success, and after
 * Facebook dialog results, the task is restarted at LooclSellerDealMainActivity. Each lifecycle
 * callback is also forwarded to the Facebook UiLifecycleHelper.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.IntentCompat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LooclSellerPreviewActivity extends Activity{
	LooclApiConnection looclApiConnection;
	
	/**
	 * Created in onCreate before any other lifecycle callback uses it; every later callback
	 * forwards to it so Facebook dialog state survives pauses and recreation.
	 */
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Static fields reassigned on every onCreate; the inner AsyncTasks read and write deal data
	 * through them rather than through their own copies.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	LinearLayout price_layout;
	TextView description;
	String shareText = "";
	
	/**
	 * Set by the confirm click handler just before a task starts, and dismissed by that task's
	 * onPostExecute, so it must be shown before execute() is called.
	 */
	ProgressDialog psDialog;
	
	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_deal_preview);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Uses the application context, so this reads the same default preference file the
		// deal-creation screens wrote to.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		// No session status callback is passed; only dialog results are handled, in
		// onActivityResult.
		uiHelper = new UiLifecycleHelper(this, null);
	    uiHelper.onCreate(savedInstanceState);
	    
		looclApiConnection = new LooclApiConnection(this.getApplication());
		
		// get UI elements
		TextView confirm = (TextView)findViewById(R.id.confirm);
		ImageView img = (ImageView)findViewById(R.id.img);
		description = (TextView)findViewById(R.id.description);
		TextView img_description = (TextView)findViewById(R.id.img_description);
		TextView sub_des5_text = (TextView)findViewById(R.id.sub_des5_text);
		TextView sub_des_text = (TextView)findViewById(R.id.sub_des_text);
		TextView percentage = (TextView)findViewById(R.id.percentage);
		TextView now_price = (TextView)findViewById(R.id.now_price);
		TextView old_price = (TextView)findViewById(R.id.old_price);
		// OR-ing in the strike-through flag keeps the TextView's existing paint flags, such as
		// antialiasing.
		old_price.setPaintFlags(old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		price_layout = (LinearLayout)findViewById(R.id.price_layout);
		
		// The image is stored as Base64 text; it is decoded to bytes and then to a bitmap only
		// when the stored string is non-empty, otherwise the layout's default image stays.
		if(!preferences.getString("seller_create_new_deal_img", "").equals(""))
		{
			byte [] imgbyte=Base64.decode(preferences.getString("seller_create_new_deal_img", "").getBytes(),Base64.DEFAULT);
			
			img.setImageBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(imgbyte)));
		}
		
		img_description.setText(preferences.getString("seller_store_name", ""));

		// Four outcomes: no description and a one-per-customer limit shows only the limit note; no
		// description and no limit hides the view; a description is shown alone or with the note
		// appended.
		if(preferences.getString("seller_create_new_deal_description", "").equals(""))
		{
			if(preferences.getBoolean("seller_create_new_deal_limit", false))
				sub_des_text.setText("*One redemption per customer.");
			else
				sub_des_text.setVisibility(View.GONE);
		}
		else
		{
			if(preferences.getBoolean("seller_create_new_deal_limit", false))
				sub_des_text.setText(preferences.getString("seller_create_new_deal_description", "") + " *One redemption per customer.");
			else
				sub_des_text.setText(preferences.getString("seller_create_new_deal_description", ""));
		}
		
		// A missing mode key defaults to "1". Mode 1 is a discount on one item; the "unit" flag
		// decides whether discount_price is a dollar amount (true) or a percentage (false).
		if(preferences.getString("seller_create_new_deal_mode", "1").equals("1"))
		{
			String des;
			
			if(preferences.getBoolean("seller_create_new_deal_unit", false))
			{
				// Dollar branch, for example original 10 and discount 2.5: "$2.50 off Name (were
				// $10.00 now $7.50)", with 2.5/10 = 0.25 shown as 25% off. Only an exact zero
				// remainder is treated as free.
				if(Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0")) - Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0")) == 0)
				{
					des = "Free " + preferences.getString("seller_create_new_deal_name", "") + " (were $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))) + ")";
					percentage.setText("100" + "% off");
				}
				else
				{
					des = "$" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0")))+ " off " + preferences.getString("seller_create_new_deal_name", "") + " (were $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))) + " now $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0")) - Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))) + ")";
					
					double discount = (Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0")) / Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0")));
					
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// whole percent, for example 0.336 becomes 33.6 + 0.5 = 34.1, which is 34.
					percentage.setText(String.valueOf((int)(discount*100 + 0.5)) + "% off");
				}
				
				// price
				old_price.setText("was $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))));
				now_price.setText("$" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "")) - Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))));
			}
			else
			{
				// Percentage branch: the now price is original × (100 − percent) / 100, for
				// example 20 at 15% gives 17.00. A 100% discount gives exactly zero and is shown
				// as free.
				if(Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "")) * ((100-Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "")))/100) == 0)
				{
					des = "Free " + preferences.getString("seller_create_new_deal_name", "") + " (were $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", ""))) + ")";
					percentage.setText("100" + "% off");
				}
				else
				{
					des = preferences.getString("seller_create_new_deal_discount_price", "") + "% off " + preferences.getString("seller_create_new_deal_name", "") + " (were $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", ""))) + " now $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "")) * ((100-Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "")))/100)) + ")";
					
					// The percentage is shown exactly as the seller typed it, not reformatted.
					percentage.setText(preferences.getString("seller_create_new_deal_discount_price", "") + "% off");
				}
				
				// price
				old_price.setText("was $" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))));
				now_price.setText("$" + String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "")) * ((100-Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "")))/100)));
			}
			
			// Reads the name's last character; a name not ending in "s" or "S" is taken as
			// singular, and "(were" is changed to "(was".
			if(!preferences.getString("seller_create_new_deal_name", "").substring(preferences.getString("seller_create_new_deal_name", "").length() - 1, preferences.getString("seller_create_new_deal_name", "").length()).equals("s") && !preferences.getString("seller_create_new_deal_name", "").substring(preferences.getString("seller_create_new_deal_name", "").length() - 1, preferences.getString("seller_create_new_deal_name", "").length()).equals("S"))
				des = des.replace("(were", "(was");
			
			description.setText(des);
		}
		else if(preferences.getString("seller_create_new_deal_mode", "1").equals("2"))
		{
			// In mode 2 the original_price key holds a percentage rather than a price, so the
			// price row is hidden and only the percent text is shown; exactly 100 shows "Free".
			String des;
			
			if(Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "")) == 100)
			{
				des = "Free " + preferences.getString("seller_create_new_deal_name", "");
				percentage.setText("100" + "% off");
			}
			else
			{
				des = preferences.getString("seller_create_new_deal_original_price", "") + "% off " + preferences.getString("seller_create_new_deal_name", "");
				percentage.setText(preferences.getString("seller_create_new_deal_original_price", "") + "% off");
			}
			
			price_layout.setVisibility(View.GONE);
			description.setText(des);
		}
		else if(preferences.getString("seller_create_new_deal_mode", "1").equals("3"))
		{
			// Mode 3 is a free item worth original_price when a purchase item priced at
			// discount_price is bought. For example, free worth 5 with a 15 purchase gives 5/20 =
			// 25% off, "was $20.00" and "$15.00".
			String des = "Free " + preferences.getString("seller_create_new_deal_name", "") + " worth $"+ String.format("%.2f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))) + " when you buy a " + preferences.getString("seller_create_new_deal_purchase_item_name", "");
			
			percentage.setText(String.valueOf((int)((Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))/(Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0")) + Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))))*100 + 0.5)) + "% off");
			old_price.setText("was $" + String.format("%.02f", Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0")) + Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))));
			now_price.setText("$" + String.format("%.02f", Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))));
			
			description.setText(des);
			
		}
		else if(preferences.getString("seller_create_new_deal_mode", "1").equals("4"))
		{
			// Mode 4: discount_price holds how many must be bought (N), and original_price is the
			// unit price. N must parse as a whole number for Integer.valueOf below.
			String des = "Buy " + preferences.getString("seller_create_new_deal_discount_price", "0") + " " + preferences.getString("seller_create_new_deal_name", "") + ", get one free";
			
			// The saving is one item in N+1: for N = 3, 1/4 gives 25% off. At a unit price of 4
			// this shows "was $16.00" (4 items) and "$12.00" (3 items paid).
			percentage.setText(String.valueOf((int)((1/(Double.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))+1))*100 + 0.5)) + "% off");
			old_price.setText("was $" + String.format("%.02f", (Integer.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))+1)*Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))));
			now_price.setText("$" + String.format("%.02f", Integer.valueOf(preferences.getString("seller_create_new_deal_discount_price", "0"))*Double.valueOf(preferences.getString("seller_create_new_deal_original_price", "0"))));
			
			description.setText(des);
		}
		
		// For a repeating deal, the selected weekdays are joined with single spaces, always in
		// Sunday-to-Saturday order.
		if(preferences.getBoolean("seller_create_new_deal_repeat", false))
		{
			String dateStr = "";
			
			if(preferences.getBoolean("seller_create_new_deal_sun", false))
			{
				if(dateStr.equals(""))
					dateStr = "Sunday";
				else
					dateStr += " Sunday";
			}
			if(preferences.getBoolean("seller_create_new_deal_mon", false))
			{
				if(dateStr.equals(""))
					dateStr = "Monday";
				else
					dateStr += " Monday";
			}
			if(preferences.getBoolean("seller_create_new_deal_tue", false))
			{
				if(dateStr.equals(""))
					dateStr = "Tuesday";
				else
					dateStr += " Tuesday";
			}
			if(preferences.getBoolean("seller_create_new_deal_wed", false))
			{
				if(dateStr.equals(""))
					dateStr = "Wednesday";
				else
					dateStr += " Wednesday";
			}
			if(preferences.getBoolean("seller_create_new_deal_thu", false))
			{
				if(dateStr.equals(""))
					dateStr = "Thursday";
				else
					dateStr += " Thursday";
			}
			if(preferences.getBoolean("seller_create_new_deal_fri", false))
			{
				if(dateStr.equals(""))
					dateStr = "Friday";
				else
					dateStr += " Friday";
			}
			if(preferences.getBoolean("seller_create_new_deal_sat", false))
			{
				if(dateStr.equals(""))
					dateStr = "Saturday";
				else
					dateStr += " Saturday";
			}
			
			// Turn the day list into "A, B and C"
			String [] dateStrArray = dateStr.split(" ");
			
			// Example "Monday Wednesday Friday": the last entry becomes "and Friday", and every
			// entry except the last two gets a comma, giving "Monday, Wednesday and Friday ". Two
			// days give "Monday and Friday ".
			if(dateStrArray.length > 1)
				dateStrArray[dateStrArray.length - 1] = "and " + dateStrArray[dateStrArray.length - 1];
			
			if(dateStrArray.length > 2)
				for(int i = 0; i < dateStrArray.length-2; i++)
					dateStrArray[i] = dateStrArray[i] + ",";
	
	    	String finaldateStr = "";
	    	
	    	// A single day is copied without the per-entry trailing space that the loop adds, so
	    	// the check below supplies one.
	    	if(dateStrArray.length == 1)
	    		finaldateStr = dateStr;
	    	else
	    		for(int i = 0; i < dateStrArray.length; i++)
	        		finaldateStr += dateStrArray[i] + " ";
	    	
	    	// Makes sure exactly one space separates the day list from "until cancelled".
	    	if(!finaldateStr.substring(finaldateStr.length() - 1, finaldateStr.length()).equals(" "))
	    		finaldateStr += " ";
	    	
			sub_des5_text.setText(" - Your deal will be active from " + preferences.getString("seller_create_new_deal_start_time_string", "") + " until " + preferences.getString("seller_create_new_deal_end_time_string", "") + " every " + finaldateStr + "until cancelled.\n - You can reschedule or cancel at any time.\n\n");
		}
		else
		{
			Calendar ca = Calendar.getInstance();
			// Start and end times are stored in seconds, so they are multiplied by 1000 for
			// Calendar's milliseconds.
			ca.setTimeInMillis(preferences.getLong("seller_create_new_deal_start_time", 0) * 1000);
			Calendar ca2 = Calendar.getInstance();
			ca2.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0) * 1000);
			Calendar caNow = Calendar.getInstance();
			
			System.out.println("ca:" + (ca.getTimeInMillis()/1000) + " caNow:" + (caNow.getTimeInMillis()/1000));
			
			// Only when both start and end have already passed is the deal described as
			// unscheduled; otherwise the one-off date and times are shown.
			if(ca.getTimeInMillis() < caNow.getTimeInMillis() && ca2.getTimeInMillis() < caNow.getTimeInMillis())
			{
				sub_des5_text.setText(" - Your deal is being created without a scheduled start.\n - You can activate this deal by going to the Unscheduled deals screen and rescheduling the deal.\n - Make sure customers scan your Loocl code when taking the deal.\n\n");
			}
			else
				sub_des5_text.setText(" - Your deal will be active from " + preferences.getString("seller_create_new_deal_start_time_string", "") + " until " + preferences.getString("seller_create_new_deal_end_time_string", "") + " on " + preferences.getString("seller_create_new_deal_start_date_string", "") + "\n - You can reschedule or cancel at any time.\n\n");
		}
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// The edit flag selects update instead of create; both paths show the same
				// progress text and set psDialog before the task runs.
				if(!preferences.getBoolean("deal_edit_mode", false))
				{
					psDialog = ProgressDialog.show(LooclSellerPreviewActivity.this, "Message", "Creating a new deal, please wait...");
					new CreateNewDealAsyncTask().execute();
				}
				else
				{
					psDialog = ProgressDialog.show(LooclSellerPreviewActivity.this, "Message", "Creating a new deal, please wait...");
					new UpdateDealAsyncTask().execute();
				}
			}
		});
	}
	
	/**
	 * Runs on every return to this screen, so the analytics screen view is sent each time, not
	 * once per creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		
		// Paired with activityPaused in onPause so the application can track whether one of its
		// screens is in front.
		LooclApplication.activityResumed();
		System.gc();
		
		looclApiConnection.SendAnalyticsTrack("(Seller) Preview Deal");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the helper save a pending Facebook dialog call so it can be restored after the
		// activity is recreated.
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		
		LooclApplication.activityPaused();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	/**
	 * Facebook dialog results are handled by the helper's callback: an error shows a toast, and
	 * both error and completion return to the deal list. Request code 1069 also returns there,
	 * separately from that callback.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(final FacebookDialog.PendingCall pendingCall, final Exception error, final Bundle data) {
            	Toast.makeText(LooclSellerPreviewActivity.this, "Sharing Facebook error.", Toast.LENGTH_SHORT).show();
            	
            	Intent i = new Intent(LooclSellerPreviewActivity.this, LooclSellerDealMainActivity.class);
				ComponentName cn = i.getComponent();
				
				// A restart-task intent clears the back stack so the deal list becomes the task
				// root; finish() then closes this preview.
				Intent i2 = IntentCompat.makeRestartActivityTask(cn);
				startActivity(i2);
				finish();
            }

            @Override
            public void onComplete(final FacebookDialog.PendingCall pendingCall, final Bundle data) {

            	Intent i = new Intent(LooclSellerPreviewActivity.this, LooclSellerDealMainActivity.class);
				ComponentName cn = i.getComponent();
				
				Intent i2 = IntentCompat.makeRestartActivityTask(cn);
				startActivity(i2);
				finish();
            	
            }
        });
        
        if(requestCode == 1069)
        {
        	Intent i = new Intent(LooclSellerPreviewActivity.this, LooclSellerDealMainActivity.class);
			ComponentName cn = i.getComponent();
			
			Intent i2 = IntentCompat.makeRestartActivityTask(cn);
			startActivity(i2);
			finish();
        }
    }
	
	/**
	 * Runs AddDeal off the UI thread. The result code is kept in a field, not returned, and
	 * onPostExecute reads it: 0 means no connection, 1 or 3 success, 2 a server-side error. Any
	 * other code only dismisses the dialog.
	 */
	class CreateNewDealAsyncTask extends AsyncTask<String, Integer,Integer>
	{
		int loginResult = 0;
			
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.AddDeal();
			
			return null;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			psDialog.dismiss();
	
			if(loginResult == 0)
			{
				Toast.makeText(LooclSellerPreviewActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}
			else if(loginResult == 1 || loginResult == 3)
			{
				looclApiConnection.SendAnalyticsEvent(1, "Created", description.getText().toString(), -1);
				
				// The local deal list is a JSON array of ids kept as a string; the new id is
				// appended by text replacement, so "[4,7]" becomes "[4,7,9]", and "[]" becomes
				// "[9]".
				String deals = preferences.getString("seller_all_deals", "[]");
				
				try {
					// Parsing checks that the stored string is a valid array and gives its length;
					// on invalid JSON the list is left unchanged and navigation still goes ahead.
					JSONArray seller_all_deals = new JSONArray(deals);
					
					if(seller_all_deals.length()>0)
						deals = deals.replace("]", "," + String.valueOf(preferences.getInt("seller_item_detail_id", 0)) + "]");
					else
						deals = "[" + String.valueOf(preferences.getInt("seller_item_detail_id", 0)) + "]";
	
					editor.putString("seller_all_deals", deals);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Intent i = new Intent(LooclSellerPreviewActivity.this, LooclSellerDealMainActivity.class);
				ComponentName cn = i.getComponent();
				
				Intent i2 = IntentCompat.makeRestartActivityTask(cn);
				startActivity(i2);
				finish();
			}
			else if(loginResult == 2)
			{
				// This default text stays when the response stored under "AddDeal" cannot be
				// parsed or has no "message" field.
				String msg = "An error occurred during creating your new deal. Please try again later.";
				try {
					String strResult = preferences.getString("AddDeal", "");
					JSONObject rootNode = new JSONObject(strResult);
					
					msg = rootNode.getString("message");
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				Toast.makeText(LooclSellerPreviewActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
	
	/**
	 * Same flow as creation but calls UpdateDeal and uses the same result codes; on success the
	 * stored deal list is left as it is, and code 2 shows a fixed message.
	 */
	class UpdateDealAsyncTask extends AsyncTask<String, Integer,Integer>
	{
		int loginResult = 0;
			
		protected Integer doInBackground(String... param) {
			loginResult = looclApiConnection.UpdateDeal();
			
			return null;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			psDialog.dismiss();
	
			if(loginResult == 0)
			{
				Toast.makeText(LooclSellerPreviewActivity.this, "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
			}
			else if(loginResult == 1 || loginResult == 3)
			{
				looclApiConnection.SendAnalyticsEvent(1, "Updated", description.getText().toString(), -1);
				
				Intent i = new Intent(LooclSellerPreviewActivity.this, LooclSellerDealMainActivity.class);
				ComponentName cn = i.getComponent();
				
				Intent i2 = IntentCompat.makeRestartActivityTask(cn);
				startActivity(i2);
				finish();
			}
			else if(loginResult == 2)
			{
				Toast.makeText(LooclSellerPreviewActivity.this, "An error occurred during updating your deal. Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

}
