/*
 * Receives Google Cloud Messaging pushes and turns them into status-bar notifications, keeping a
 * count of notifications per 24-hour window in the default shared preferences. onMessage routes
 * each message by its type extra. A reminder logs in with stored credentials through
 * LoginAsyncTask, which on success starts GetDealAsyncTask to load the deal and build a start-time
 * message. A ping stores the location and identifier and starts a nearby-deals request. A deal or
 * untyped message is shown directly when under the daily cap and its process is location_id or
 * favorites. The static loginFailed and transferPage are set before each generateNotification call
 * and decide whether anything is posted and which activity a tap opens.
 */
package com.app.loocl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IntentService} responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The annotation suppresses the compiler warning about this field hiding an inherited field of
     * the same name.
     */
    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";
    
	/**
	 * Static and shared with the inner tasks; reassigned from the application context at the start
	 * of onRegistered and onMessage, so a task started by a message works through the editor that
	 * message obtained.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	
    /**
     * Created anew in each onMessage; the tasks call the server through it and then read each
     * response back from preferences under a key built from the call name and its arguments.
     */
    LooclApiConnection looclApiConnection;
	
    /**
     * Copied from preferences for a reminder; LoginAsyncTask both sends these values and rebuilds
     * the cached-response key from them, so they must not change until it finishes.
     */
    String finalEmail="", finalPsd="", fbId="";
    
    /**
     * Text of the pending notification: set by onMessage, replaced by GetDealAsyncTask with a
     * start-time sentence on success, and read when the notification is built.
     */
    String mMessage = "";
    /**
     * Deal id taken from a reminder's deal_id extra; GetDealAsyncTask reads it after login
     * completes.
     */
    String idString = "";
    /**
     * Static because the static generateNotification reads it; while true, generateNotification
     * posts nothing.
     */
    static boolean loginFailed = true;
    /**
     * Chooses the activity a tap opens: 0 deal detail from notification, 1 deal main, 2 store
     * main; any other value makes generateNotification post nothing.
     */
    static int transferPage = 0;
    
	/**
	 * Outer instance needed to create the inner LooclBuyerListItem in GetDealAsyncTask.
	 */
	LooclDataStructure looclDataStructure=new LooclDataStructure();
	
	/**
	 * The deal chosen by GetDealAsyncTask; null until that task picks an entry.
	 */
	LooclDataStructure.LooclBuyerListItem looclBuyerListItem1 = null;
	
    /**
     * The base GCM service takes the sender id it registers and receives messages for.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	
    	// Preferences are fetched here as well, because registration can complete before any
    	// message has set the static fields.
    	preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        editor = preferences.edit();
    	
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        // commit writes synchronously, so device_token is on disk before this callback returns.
        editor.putString("device_token", registrationId);
        editor.commit();
    }

    /**
     * Method called on device unregistred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Only reports the change; no stored preference such as device_token is cleared here.
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        GCMRegistrar.isRegisteredOnServer(context);
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	
    	
    	// Logs every extra; getStringExtra yields null for an extra whose value is not a String.
    	for (String key: intent.getExtras().keySet())
    	{
    	    System.out.println("intent.getExtras().keySet():"+key+" intent.getStringExtra(t):"+(intent.getStringExtra(key)));
    	}
    	// Refreshes the static preferences and editor; the tasks started further down use these
    	// same objects after this method returns.
    	preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
	    editor = preferences.edit();
    	
    	// Each message gets its own connection, and the tasks it starts reach it through the outer
    	// instance.
    	looclApiConnection=new LooclApiConnection(getApplication());

		Calendar cal1= Calendar.getInstance();
		Calendar cal2= Calendar.getInstance();
		// lastNotificationTime is stored in seconds, hence the scaling to milliseconds; when none
		// is stored, cal2 sits at the epoch and the window below counts as expired.
		cal2.setTimeInMillis(preferences.getLong("lastNotificationTime", 0)*1000);
		// reset the daily notification counter after 24 hours
		if(((cal1.getTimeInMillis()/1000)-(cal2.getTimeInMillis()/1000))>60*60*24){
    		// Example: last stamp 1000 s, now 87401 s gives 86401 > 86400, so the count goes back
    		// to "0"; at exactly 86400 it is kept.
    		editor.putString("current_notifications", "0");
    		editor.commit();
    	}
    	
    	// Clamps the count down to the cap when the cap has shrunk, for example after a login
    	// stored a smaller max_notifications. Both values are decimal strings, and non-numeric
    	// text makes Integer.valueOf throw NumberFormatException. The default of 9999999 leaves
    	// the count effectively uncapped.
    	if(Integer.valueOf(preferences.getString("current_notifications", "0"))>Integer.valueOf(preferences.getString("max_notifications", "9999999"))){
    		editor.putString("current_notifications", preferences.getString("max_notifications", "9999999"));
    		editor.commit();
    	}
    	
    	// hasExtra comes first so a message without a type never reaches equals on a null string.
    	if(intent.hasExtra("type")&&intent.getStringExtra("type").equals("reminder")){
   		 
	   		// Kept in fields because the login and deal tasks finish later and read them from
	   		// there.
	   		mMessage=intent.getStringExtra("message");
	   		idString=intent.getStringExtra("deal_id");
	   		
	   		finalEmail=preferences.getString("username", "");
	   		finalPsd=preferences.getString("psd", "");
	        fbId=preferences.getString("facebook_id", "");
	        
	        // Login runs when both email and password are stored, or when a Facebook id alone is
	        // stored; success chains into GetDealAsyncTask, failure ends with loginFailed true.
	        if((!finalEmail.equals("")&&!finalPsd.equals(""))||(!fbId.equals(""))){//stored credentials available
	            new LoginAsyncTask().execute();
	        }else{//no stored credentials
	            
			   	 // With loginFailed true, generateNotification returns without posting, so only
			   	 // CommonUtilities.displayMessage receives the text.
			   	 loginFailed = true;
    	         // notifies user
			   	 CommonUtilities.displayMessage(context, mMessage);
			   	 generateNotification(context, mMessage);
	        }
    			
    	}else{
    		
	        System.out.println("intent.getExtras():"+intent.getExtras().toString());
	        
	        // A missing filter is written as -1 so the value from an earlier message is not left
	        // in place.
	        if(intent.hasExtra("min_percentage")){
	        	editor.putString("min_percentage", intent.getStringExtra("min_percentage"));
	        }else{
	        	editor.putString("min_percentage", "-1");
	        }
	        
	        if(intent.hasExtra("min_no")){
	        	editor.putString("min_no", intent.getStringExtra("min_no"));
	        }else{
	        	editor.putString("min_no", "-1");
	        }
	        
        	// radius copies notification_range, falling back to "2" when no login has stored a
        	// range yet.
        	editor.putString("radius", preferences.getString("notification_range", "2"));
        	editor.commit();
	        
	        // Non-reminder messages are handled only when an access_token is stored, which
	        // LoginAsyncTask writes after a successful login.
	        if(!preferences.getString("access_token", "").equals("")){//already sign in
	        	
	        	// Among typed messages only ping and deal are handled; any other type does
	        	// nothing.
	        	if(intent.hasExtra("type")){
	        		
	 	        	if(intent.getStringExtra("type").equals("ping")){
	 	        		
	 	        		// A ping without an identifier is ignored.
	 	        		if(intent.hasExtra("identifier")){
	 	        			
	 	        			GPSTracker gpsTracker=new GPSTracker(getApplication());
	 	        			// A latitude or longitude of exactly 0 counts as no fix, so "0","0" is
	 	        			// stored whenever the tracker has no usable location.
	 	        			if(gpsTracker.canGetLocation&&gpsTracker.latitude!=0&&gpsTracker.longitude!=0){
	 	        				editor.putString("current_lat", String.valueOf(gpsTracker.latitude));
	 	 	 	        	   	editor.putString("current_lon", String.valueOf(gpsTracker.longitude));
	 	        			}else{
	 	        				editor.putString("current_lat", "0");
	 	 	 	         	   	editor.putString("current_lon", "0");
	 	        			}
	 	        	   	   // The identifier and location are committed before the request task
	 	        	   	   // starts; the task itself receives no parameters.
	 	        	   	   editor.putString("notification_id", intent.getStringExtra("identifier")); 
	 			       	   editor.commit();
	 			       	   
		        			// execute runs the request on AsyncTask's background executor and the
		        			// completion step on the main thread.
		        			new RequestNumberOfNearbyDeals2AsyncTask().execute();
	
	 	        		}
	 	        		
	           		 }else if(intent.getStringExtra("type").equals("deal")){
	           			// Strictly below the cap: with max_notifications "5" and five already
	           			// counted, the message is dropped.
	           			if(Integer.valueOf(preferences.getString("current_notifications", "0"))
	     	        			<Integer.valueOf(preferences.getString("max_notifications", "9999999"))){
	           				// process location_id leads to page 1 and favorites to page 2; any
	           				// other or missing process drops the message without counting it.
	           				if(intent.hasExtra("process")&&intent.getStringExtra("process").equals("location_id")){
		           				
		   				    	loginFailed = false;
		   				    	transferPage = 1;
		           				mMessage=intent.getStringExtra("message");

           				    	 // notifies user
		           			   	CommonUtilities.displayMessage(context, mMessage);
		           			   	generateNotification(context, mMessage);
		           			   	// Counted only after the notification was issued, so dropped
		           			   	// messages do not use up the cap.
		           			   	countNotification();
		           				
		           			}else if(intent.hasExtra("process")&&intent.getStringExtra("process").equals("favorites")){
		           				
		           				loginFailed = false;
		           				transferPage = 2;
		           				mMessage=intent.getStringExtra("message");
		           				
		           				 // notifies user
		   			            CommonUtilities.displayMessage(context, mMessage);
		   			            generateNotification(context, mMessage);
		   			            countNotification();
		           			}
	           			}
	           			
					 }
	        	}else{
	        		
			        // Untyped messages follow the same cap and process rules as messages of type
			        // deal.
			        if(Integer.valueOf(preferences.getString("current_notifications", "0"))
     	        			<Integer.valueOf(preferences.getString("max_notifications", "9999999"))){
     	        		if(intent.hasExtra("process")&&intent.getStringExtra("process").equals("location_id")){
   	        				
		        		    	loginFailed = false;	
		        				transferPage = 1;
		                		mMessage=intent.getStringExtra("message");

			                    // notifies user
					            CommonUtilities.displayMessage(context, mMessage);
					            generateNotification(context, mMessage);
					            countNotification();
    	        			
    	        		}else if(intent.hasExtra("process")&&intent.getStringExtra("process").equals("favorites")){
    	        				
    			        		loginFailed = false;
    			          		transferPage = 2;
    			          		mMessage=intent.getStringExtra("message");
    			          		
			                    // notifies user
					            CommonUtilities.displayMessage(context, mMessage);
					            generateNotification(context, mMessage);
					            countNotification();
    	        		}
     	        	}
	        	}
	        }
    	}

    }

    /**
     * Counts a shown deal message toward today's max_notifications. The time is stamped only when
     * the count is 0, so the 24-hour window starts at the first notification of a period. The count
     * is stored as decimal text.
     */
    private void countNotification() {
    	if(Integer.valueOf(preferences.getString("current_notifications", "0"))==0){
    		editor.putLong("lastNotificationTime", Calendar.getInstance().getTimeInMillis()/1000);
    	}
    	// Example: a stored count of "3" becomes "4" with the stamp unchanged; "0" becomes "1" and
    	// the stamp is set to now in seconds. Both reads see the stored value, since the pending
    	// putLong does not touch this key.
    	editor.putString("current_notifications", String.valueOf(Integer.valueOf(preferences.getString("current_notifications", "0"))+1));
    	editor.commit();
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        // total is the number of messages the GCM server discarded; it is formatted into the
        // string resource.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        // Page 1 with loginFailed false makes this notification open the deal main screen; the
        // daily count is not touched on this path.
        loginFailed = false;
        transferPage = 1;
        // notifies user
        generateNotification(context, message);
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
        // Errors are only reported; no state changes here.
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        // Returning the base class's result keeps the library's own decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message serves both as ticker text and as the expanded notification's body.
        Notification notification = new Notification(icon, message, when);
        
        String title = context.getString(R.string.app_name);
        
        // Nothing is posted when loginFailed is true, or when transferPage is not 0, 1 or 2.
        if(!loginFailed){
        	
        	Intent notificationIntent = null;
            if(transferPage==0){//go to deal detail page
    		
	    		notificationIntent = new Intent(context, LooclBuyerListDetailFromNotificationActivity.class);
	    		
	    	}else if(transferPage==1){
	    		notificationIntent = new Intent(context, LooclBuyerDealMainActivity.class);
	     		
	    	}else if(transferPage==2){//go to favourite
	    		
	    		notificationIntent = new Intent(context, LooclBuyerStoreMainActivity.class);
	     		
	    	}


	        if(notificationIntent!=null){
		        // ACTION_MAIN with CATEGORY_LAUNCHER makes the intent look like a launcher start
		        // of the chosen activity.
		        notificationIntent.setAction(Intent.ACTION_MAIN);
			    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        // Request code 0 with no flags: an equal intent gets back the existing
		        // PendingIntent instead of a new one.
		        PendingIntent intent =
		                PendingIntent.getActivity(context, 0, notificationIntent, 0);
		        notification.setLatestEventInfo(context, title, message, intent);
		        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        
		        // Every notification uses id 0, so a new one replaces the one shown before instead
		        // of stacking.
		        notificationManager.notify(0, notification);      
	        }
        }
    }
    
    /**
     * Fetches the reminder's deal by idString, keeps the entry with the earliest start time still
     * in the future, fills looclBuyerListItem1 with deal and store data, and saves it under
     * notification_buyer_item_detail_ keys before posting a notification that opens the detail
     * activity.
     */
    class GetDealAsyncTask extends AsyncTask<String, Integer, Integer>
    {
    	/**
    	 * 1 and 3 are treated as success and 0 and 2 as failure.
    	 */
    	int loginResult=0;

    	@Override
    	protected Integer doInBackground(String... param)
    	{		
    		// Runs on a background thread; the outcome travels through loginResult and
    		// preferences, since the return value is always null.
    		loginResult=looclApiConnection.GetSingleDeal(GCMIntentService.this.idString);
    		
    		return null;    		
    	}

    	@Override    	
    	protected void onPostExecute(Integer result)
    	{		
    		super.onPostExecute(result);		
    		boolean error = false;
    		if(loginResult==0||loginResult==2){
    			error = true;
    		}else if(loginResult==1||loginResult==3){
    			error = false;
    	    	
                // Entries for the deal id, each with its own start_time in seconds.
                List<LooclDataStructure.LooclSellerListItem> looclSellerListItem1=looclApiConnection.GetSingleDealItemFromId(GCMIntentService.this.idString);
                
                if(looclSellerListItem1!=null&&looclSellerListItem1.size()>0){
                	
                	// pick the earliest entry that has not started yet
                	int point = -1;
           		 	// Now in seconds, computed once so every entry is compared against the same
           		 	// instant.
           		 	Calendar cal2= Calendar.getInstance();
           		 	long value = -1;
                	for(int ss=0;ss<looclSellerListItem1.size();ss++){
                		
               			// Example: now 1000, start times 900, 1500, 1200: 900 is skipped as
               			// already started, 1500 is taken first, then 1200 replaces it, so point
               			// ends at index 2. An equal later time does not replace the earlier entry.
               			if(looclSellerListItem1.get(ss).start_time>(cal2.getTimeInMillis()/1000)){
               				
               				if(point==-1){
               					
               					value = looclSellerListItem1.get(ss).start_time;
	   								point = ss;
               				}else{
               					if(looclSellerListItem1.get(ss).start_time<value){
               						value = looclSellerListItem1.get(ss).start_time;
   									point = ss;
               					}
               				}
               			}
               		}
                	
                	// When every entry has already started, point stays -1 and the lookup counts
                	// as failed.
                	if(point!=-1){
                		// Copies the chosen entry field by field; distance, isWalk and isFavourite
                		// are not assigned here, yet are saved below.
                		looclBuyerListItem1
                        =looclDataStructure.new LooclBuyerListItem();
                        
                        looclBuyerListItem1.dealId=looclSellerListItem1.get(point).dealId;
                        looclBuyerListItem1.isClaimed=looclSellerListItem1.get(point).isClaimed;
            			looclBuyerListItem1.dealImage=looclSellerListItem1.get(point).dealImage;
            			looclBuyerListItem1.dealName=looclSellerListItem1.get(point).dealName;
            			looclBuyerListItem1.startedUTime=looclSellerListItem1.get(point).start_time;
            			looclBuyerListItem1.finishedUTime=looclSellerListItem1.get(point).finishedUTime;
            			
            			looclBuyerListItem1.isExclusive=looclSellerListItem1.get(point).isExclusive;
            			looclBuyerListItem1.isLimit=looclSellerListItem1.get(point).isLimit;
            			
            			looclBuyerListItem1.image=looclSellerListItem1.get(point).image;
            			looclBuyerListItem1.hasImage=looclSellerListItem1.get(point).hasImage;
            			
            			looclBuyerListItem1.isLive=looclSellerListItem1.get(point).isLive;
            			
            			looclBuyerListItem1.type=looclSellerListItem1.get(point).type;
            			
            			looclBuyerListItem1.item_name=looclSellerListItem1.get(point).item_name;
            			looclBuyerListItem1.item_value=looclSellerListItem1.get(point).item_value;
            			
            			looclBuyerListItem1.minimum_amount=looclSellerListItem1.get(point).minimum_amount;
            			looclBuyerListItem1.discount_amount=looclSellerListItem1.get(point).discount_amount;
            			looclBuyerListItem1.discount_type=looclSellerListItem1.get(point).discount_type;
            			looclBuyerListItem1.original_price=looclSellerListItem1.get(point).original_price;
            			
            			looclBuyerListItem1.free_product=looclSellerListItem1.get(point).free_product;
            			looclBuyerListItem1.free_product_value=looclSellerListItem1.get(point).free_product_value;
            			
            			looclBuyerListItem1.paid_product=looclSellerListItem1.get(point).paid_product;
            			looclBuyerListItem1.paid_product_value=looclSellerListItem1.get(point).paid_product_value;
            			
            			looclBuyerListItem1.old_value=looclSellerListItem1.get(point).old_value;
            			looclBuyerListItem1.new_value=looclSellerListItem1.get(point).new_value;
            			
            			looclBuyerListItem1.details=looclSellerListItem1.get(point).details;
            	    	
            	    	// discountValue is the discount as a fraction: single "%" 25 gives 0.25;
            	    	// single fixed 5 off a price of 20 gives 0.25; range reads the amount as a
            	    	// percentage; freegift is free value over free plus paid, e.g.
            	    	// 10/(10+30)=0.25; freecopy is 1/(minimum_amount+1), e.g. 3 gives 0.25.
            	    	// Other types leave it unset. Non-numeric text makes Double.valueOf throw
            	    	// NumberFormatException.
            	    	if(looclBuyerListItem1.type.equals("single")){
            	    		
            	    		if(looclBuyerListItem1.discount_type.equals("%")){
            	    			looclBuyerListItem1.discountValue=Double.valueOf(looclBuyerListItem1.discount_amount)/100;
            	    		}else{
            	    			
            	    			// A zero original price yields a full discount of 1 instead of
            	    			// dividing by zero.
            	    			if(Double.valueOf(looclBuyerListItem1.original_price)==0){
            	    				looclBuyerListItem1.discountValue=1;
            	    			}else{
            	    				looclBuyerListItem1.discountValue=
                	    					Double.valueOf(looclBuyerListItem1.discount_amount)
                	    					/Double.valueOf(looclBuyerListItem1.original_price);
            	    			}
            	    					
            	    		}
            	    	}else if(looclBuyerListItem1.type.equals("range")){
            	    		looclBuyerListItem1.discountValue=
            	    				Double.valueOf(looclBuyerListItem1.discount_amount)/100;
            	    	}else if(looclBuyerListItem1.type.equals("freegift")){
            	    		looclBuyerListItem1.discountValue=
            	    			Double.valueOf(looclBuyerListItem1.free_product_value)/
            	    			(Double.valueOf(looclBuyerListItem1.free_product_value)+
            	    					Double.valueOf(looclBuyerListItem1.paid_product_value));
            	    	}else if(looclBuyerListItem1.type.equals("freecopy")){
            	    		looclBuyerListItem1.discountValue=
            	    				(double)1/(Double.valueOf(looclBuyerListItem1.minimum_amount)+1);
            	    	}
               			
               			// Store details come from the raw GetSingleDeal_<id> response cached in
               			// preferences; an empty or malformed string throws JSONException and marks
               			// the lookup as failed.
               			String strResult=preferences.getString("GetSingleDeal_"+GCMIntentService.this.idString, "");
               			System.out.println("GetSingleDeal_"+GCMIntentService.this.idString+":"+strResult);
	                    JSONObject resultJSONObject;
               			try {
               				 
	   					     resultJSONObject = new JSONObject(strResult);
	   					     // Category names map to codes 0 to 9 in this order; an unknown name
	   					     // leaves category as it was, and a missing key throws.
	   					     if(resultJSONObject.getString("products_category").equals("food_and_beverage")){
	                    		 looclBuyerListItem1.category=0;
	                    	 }else if(resultJSONObject.getString("products_category").equals("health_and_beauty")){
	                    		 looclBuyerListItem1.category=1;
	                    	 }else if(resultJSONObject.getString("products_category").equals("entertainment")){
	                    		 looclBuyerListItem1.category=2;
	                    	 }else if(resultJSONObject.getString("products_category").equals("automotive")){
	                    		 looclBuyerListItem1.category=3;
	                    	 }else if(resultJSONObject.getString("products_category").equals("electronics")){
	                    		 looclBuyerListItem1.category=4;
	                    	 }else if(resultJSONObject.getString("products_category").equals("fashion")){
	                    		 looclBuyerListItem1.category=5;
	                    	 }else if(resultJSONObject.getString("products_category").equals("home_and_garden")){
	                    		 looclBuyerListItem1.category=6;
	                    	 }else if(resultJSONObject.getString("products_category").equals("sports")){
	                    		 looclBuyerListItem1.category=7;
	                    	 }else if(resultJSONObject.getString("products_category").equals("toys_and_children")){
	                    		 looclBuyerListItem1.category=8;
	                    	 }else if(resultJSONObject.getString("products_category").equals("general_department")){
	                    		 looclBuyerListItem1.category=9;
	                    	 }
	   					     looclBuyerListItem1.store_name=resultJSONObject.getString("store_name");
	   					     // Built from the nested location object; a missing or non-numeric
	   					     // latitude or longitude throws JSONException and fails the lookup.
	   					     LatLng latlng=new LatLng(resultJSONObject.getJSONObject("location").getDouble("latitude"),
	   							 resultJSONObject.getJSONObject("location").getDouble("longitude"));
	   					     looclBuyerListItem1.latlng=latlng;
	   					     
	   					     // getInt accepts a number or a numeric string for seller; anything
	   					     // else throws.
	   					     looclBuyerListItem1.storeId=resultJSONObject.getInt("seller");
	   					     
	   					     looclBuyerListItem1.image_logo=resultJSONObject.getString("image_logo");
	   					     looclBuyerListItem1.image_storefront=resultJSONObject.getString("image_storefront");
	   					     looclBuyerListItem1.address=resultJSONObject.getString("address");
	   					     looclBuyerListItem1.phone=resultJSONObject.getString("phone_number");
               			} catch (JSONException e) {
        					e.printStackTrace();
        					error = true;
        				}
               			
                	}else{
                		error = true;
                	}
                }else{
                	error = true;
                }
    		}
    		
    		// On success the push text is replaced by a sentence built from the start time; on
    		// failure the push text is kept, but loginFailed stops it from being posted.
    		if(!error){
    			
    			loginFailed = false;
    			
    			// Formats in the device's default time zone on a 12-hour clock, e.g. a start at
    			// 15:30 local time shows as "03:30 PM".
    			SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.US);
				Calendar cal= Calendar.getInstance();
				cal.setTimeInMillis(GCMIntentService.this.looclBuyerListItem1.startedUTime*1000);
    			
    			GCMIntentService.this.mMessage = "Your claimed deal at "+
    			GCMIntentService.this.looclBuyerListItem1.store_name+" starts at "
    			+sdfTime.format(cal.getTime())+".";
    			
    			// All detail fields are put here and committed once at the end, so they are on
    			// disk before the notification is posted.
    			editor.putString("notification_buyer_item_detail_name", looclBuyerListItem1.dealName);
    	    	
    	    	editor.putInt("notification_buyer_item_detail_id", looclBuyerListItem1.dealId);
    	    	 
    	    	editor.putString("notification_buyer_item_detail_distance", looclBuyerListItem1.distance);
    	    	editor.putString("notification_buyer_item_detail_store_name", looclBuyerListItem1.store_name);
    	    	    	
    	    	// The key and the field names differ; a reader of this value has to use the key
    	    	// exactly as written.
    	    	editor.putBoolean("notification_buyer_item_detail_isWork", looclBuyerListItem1.isWalk);
    	    	editor.putBoolean("notification_buyer_item_detail_isExclusive", looclBuyerListItem1.isExclusive);
    	    	editor.putBoolean("notification_buyer_item_detail_isLimit", looclBuyerListItem1.isLimit);
    	    	editor.putLong("notification_buyer_item_detail_startedUTime", looclBuyerListItem1.startedUTime);
    	    	editor.putLong("notification_buyer_item_detail_finishedUTime", looclBuyerListItem1.finishedUTime);
    	    	editor.putInt("notification_buyer_item_detail_storeId", looclBuyerListItem1.storeId);
    	    	editor.putInt("notification_buyer_item_detail_category", looclBuyerListItem1.category);
    	    	
    	    	// Always true for items saved from a notification.
    	    	editor.putBoolean("notification_buyer_item_detail_comeFromDealList", true);
    	    	 
    	    	editor.putString("notification_buyer_item_detail_address", looclBuyerListItem1.address);
    	    	editor.putBoolean("notification_buyer_item_detail_favourite", looclBuyerListItem1.isFavourite);
    	    	editor.putString("notification_buyer_item_detail_phone", looclBuyerListItem1.phone);
    	    	editor.putString("notification_buyer_item_detail_image", looclBuyerListItem1.image);
    	    	editor.putString("notification_buyer_item_detail_image_logo", looclBuyerListItem1.image_logo);
    	    	editor.putString("notification_buyer_item_detail_image_storefront", looclBuyerListItem1.image_storefront);
    	    	
    	    	editor.putString("notification_buyer_item_detail_lat", String.valueOf(looclBuyerListItem1.latlng.latitude));
    	    	editor.putString("notification_buyer_item_detail_lon", String.valueOf(looclBuyerListItem1.latlng.longitude));
    	    	
    	    	editor.putString("notification_buyer_item_detail_type", looclBuyerListItem1.type);
    	    			
    	    	// Two decimals in the default locale, e.g. 0.25 becomes "0.25"; locales with a
    	    	// decimal comma give "0,25".
    	    	editor.putString("notification_buyer_item_detail_discount_value", 
    	    			String.format("%.02f", looclBuyerListItem1.discountValue));
    	    	
    	    	
    	    	editor.putString("notification_buyer_item_detail_old_price", looclBuyerListItem1.old_value);
    	    	editor.putString("notification_buyer_item_detail_now_price", looclBuyerListItem1.new_value);
    	    	editor.putString("notification_buyer_item_detail_itemname", looclBuyerListItem1.item_name);
    	    	editor.putBoolean("notification_buyer_item_detail_isClaimed", looclBuyerListItem1.isClaimed);
    	    	
    	    	editor.putString("notification_buyer_item_detail_details", looclBuyerListItem1.details);

    	    	// The save label follows the discount cases: "%" single and range as "25%", fixed
    	    	// single as "$5", freegift as the free product value, freecopy as the item value,
    	    	// any other type empty.
    	    	if(looclBuyerListItem1.type.equals("single")){
    	    		
    	    		if(looclBuyerListItem1.discount_type.equals("%")){
    	    			editor.putString("notification_buyer_item_detail_save", looclBuyerListItem1.discount_amount+"%");
    	    		}else{
    	    			editor.putString("notification_buyer_item_detail_save", "$"+looclBuyerListItem1.discount_amount);
    	    		}
    	    	}else if(looclBuyerListItem1.type.equals("range")){
    	    		editor.putString("notification_buyer_item_detail_save", looclBuyerListItem1.discount_amount+"%");
    	    	}else if(looclBuyerListItem1.type.equals("freegift")){
    	    		editor.putString("notification_buyer_item_detail_save", "$"+looclBuyerListItem1.free_product_value);
    	    	}else if(looclBuyerListItem1.type.equals("freecopy")){
    	    		editor.putString("notification_buyer_item_detail_save", "$"+looclBuyerListItem1.item_value);
    	    	}else{
    	    		editor.putString("notification_buyer_item_detail_save", "");
    	    	}
    	    	
    	    	editor.commit();
    			
                     
    		}else{//deal lookup failed
    			// Stops generateNotification from posting; transferPage is still set below.
    			loginFailed = true;
    		}
    		
    		// Page 0 sends a tap to the detail activity.
    		transferPage = 0;
  	        // notifies user
	   	    CommonUtilities.displayMessage(getApplication(), mMessage);
	   	    generateNotification(getApplication(), mMessage);

    	}
    	
    	/**
    	 * Progress is never published by doInBackground, so this only defers to the base class.
    	 */
    	@Override    	
    	protected void onProgressUpdate(Integer... values)
    	{		
    		super.onProgressUpdate(values);		
    	}

    	@Override    	
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    	}
    }
    
    /**
     * Signs in with the stored email and password or Facebook id, copies the profile from the
     * cached Login_ response into preferences, and on success starts GetDealAsyncTask.
     */
    class LoginAsyncTask extends AsyncTask<String, Integer, Integer>
    {
    	int loginResult=0;

    	@Override
    	protected Integer doInBackground(String... param)
    	{		
    		// The same three values form the Login_ cache key read below, so they are used
    		// unchanged.
    		loginResult=looclApiConnection.Login(finalEmail, finalPsd, fbId);
    		
    		return null;    		
    	}

    	@Override    	
    	protected void onPostExecute(Integer result)
    	{		
    		super.onPostExecute(result);		
    		
    		boolean error = false;
    		
    		if(loginResult==0||loginResult==2){
    			
    			error = true;
    			
    		}else if(loginResult==1||loginResult==3){
    			
    			error = false;
    			// Credentials are saved before parsing, so they persist even when the cached
    			// response fails to parse.
    			editor.putString("username", finalEmail);
            	editor.putString("psd", finalPsd);
            	editor.commit();
        	    
                // Key example: email e, password p and an empty Facebook id give "Login_e_p_".
                String strResult=preferences.getString("Login_"+finalEmail+"_"+finalPsd+"_"+fbId, "");
                JSONObject resultJSONObject;
    			try {
    				
    				resultJSONObject = new JSONObject(strResult);
    				
    				System.out.println("access_token:"+resultJSONObject.getString("access_token"));
    				// The stored token is what onMessage checks before it handles any non-reminder
    				// message; a missing key throws and skips the rest of the parsing.
    				editor.putString("access_token", resultJSONObject.getString("access_token"));
    				editor.putString("favourites", resultJSONObject.getString("favorites"));
    		    	editor.putString("first_name", resultJSONObject.getString("first_name"));
        	    	editor.putString("last_name", resultJSONObject.getString("last_name"));
        	    	
        	    	if(resultJSONObject.has("session_id")){
        	    		editor.putString("session_id", resultJSONObject.getString("session_id"));
        	    	}
    		    	
        	    	// postcode and postcode_name are cleared when the key is absent or reads as
        	    	// the text "null", which is what getString returns for JSON null. With a
        	    	// non-null location_id, postcode_name becomes location_name, a comma and the
        	    	// postcode, e.g. "Town, 1234".
        	    	if(resultJSONObject.has("postcode")){
        	    		editor.putString("postcode", resultJSONObject.getString("postcode"));
            	    	editor.putString("postcode_name", resultJSONObject.getString("postcode"));
            	    	
            	    	if(resultJSONObject.getString("postcode").equals("null")){
            	    		editor.putString("postcode", ""); 
            	    		editor.putString("postcode_name", "");
            	    	}
            	    	
            	    	if(resultJSONObject.has("location_id")){
            	    		
            	    		if(resultJSONObject.getString("location_id").equals("null")){
            	    			editor.putString("postcode_id", ""); 
                	    	}else{
                	    		editor.putString("postcode_id", resultJSONObject.getString("location_id")); 
                	    	
                	    		editor.putString("postcode_name", resultJSONObject.getString("location_name")+", "+resultJSONObject.getString("postcode")); 
                	    	}
            	    	}else{
            	    		editor.putString("postcode_id", ""); 
            	    	}	    	
        	    	}else{
        	    		editor.putString("postcode", ""); 
        	    		editor.putString("postcode_name", ""); 
        	    	}
        	    	
        	    	// notification_range feeds the radius and max_notifications the cap used in
        	    	// onMessage; a missing key throws, but the catch still commits the values put
        	    	// before it.
        	    	editor.putString("notification_range", resultJSONObject.getString("notification_range"));
        	    	editor.putString("max_notifications", resultJSONObject.getString("max_notifications"));
        	    	
        	    	editor.putString("username", resultJSONObject.getString("email"));
        	    	
        	    	// Seller fields are reset first so an account without a seller object does not
        	    	// keep an earlier seller's id and images.
        	    	editor.putString("seller_id", "");
        	    	editor.putString("seller_store_img", "");
        	    	editor.putString("seller_store_logo", "");
        	    	
        	    	if(resultJSONObject.has("seller")){    	    			
    					// seller and its location are read as strings holding JSON, so each is
    					// parsed as an object of its own.
    					JSONObject sellerJSONObject=new JSONObject(resultJSONObject.getString("seller"));
    					
    					editor.putString("seller_id", sellerJSONObject.getString("id"));
    					
    					editor.putString("seller_store_name", sellerJSONObject.getString("store_name"));
    					editor.putString("seller_store_number", sellerJSONObject.getString("phone_number"));
    					editor.putString("seller_store_address", sellerJSONObject.getString("address"));
    					
    					JSONObject locationJSONObject=new JSONObject(sellerJSONObject.getString("location"));	    					
    					editor.putString("seller_store_lat", locationJSONObject.getString("latitude"));
    					editor.putString("seller_store_lon", locationJSONObject.getString("longitude"));	
    					
						String category=sellerJSONObject.getString("products_category");
            			if(category.equals("food_and_beverage")){
            				editor.putString("seller_store_category", "0");
            			}else if(category.equals("health_and_beauty")){
            				editor.putString("seller_store_category", "1");
            			}else if(category.equals("entertainment")){
            				editor.putString("seller_store_category", "2");
            			}else if(category.equals("automotive")){
            				editor.putString("seller_store_category", "3");
            			}else if(category.equals("electronics")){
            				editor.putString("seller_store_category", "4");
            			}else if(category.equals("fashion")){
            				editor.putString("seller_store_category", "5");
            			}else if(category.equals("home_and_garden")){
            				editor.putString("seller_store_category", "6");
            			}else if(category.equals("sports")){
            				editor.putString("seller_store_category", "7");
            			}else if(category.equals("toys_and_children")){
            				editor.putString("seller_store_category", "8");
            			}else if(category.equals("general_department")){
            				editor.putString("seller_store_category", "9");
            			}
						
    					editor.putString("seller_storefront_img_name", sellerJSONObject.getString("image_storefront"));
    					
    					editor.putString("seller_img_logo", sellerJSONObject.getString("image_logo"));
    					
    					editor.putString("seller_all_deals", sellerJSONObject.getString("all_deals"));
    					
    					// LoginPage is "1" when the response carries a seller object and "0"
    					// otherwise.
    					editor.putString("LoginPage", "1");
    					editor.commit();
        		    	
        	    	}else{        	    		        	    	
        	    		
        	    		editor.putString("LoginPage", "0");
        	    		editor.commit();
        	    	}
        	    	
        	    	if(resultJSONObject.has("facebook_id")){
        	    		editor.putString("facebook_id", resultJSONObject.getString("facebook_id"));
        	    	}
        	    	
        	    	// Commits facebook_id and anything else still pending from the branches above.
        	    	editor.commit();
        	    	
    			} catch (JSONException e) {
    				e.printStackTrace();
    				error = true;
    				// Commits whatever was put before the failing key, so partial profile data is
    				// kept.
    				editor.commit();
    			}
    		}
    		
    		// GetDealAsyncTask runs only after a successful login and posts the notification
    		// itself.
    		if(!error){
    			
    			new GetDealAsyncTask().execute();
    			
    		}else{//login failed
    			// With loginFailed true the reminder text only reaches displayMessage;
    			// generateNotification posts nothing.
    			loginFailed = true;
	  	        // notifies user
		   	    CommonUtilities.displayMessage(getApplication(), mMessage);
		   	    generateNotification(getApplication(), mMessage);
    		}
    	}
    	
    	@Override    	
    	protected void onProgressUpdate(Integer... values)
    	{		
    		super.onProgressUpdate(values);		
    	}

    	@Override    	
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    	}
    }
    
    /**
     * Requests nearby deals and builds a count message chosen by the response's process: lat-long
     * and location_id lead to page 1, favorites to page 2. When process is absent or unknown,
     * mMessage and transferPage keep the values they already had.
     */
    class RequestNumberOfNearbyDealsAsyncTask extends AsyncTask<String, Integer, Integer>
    {
    	int loginResult=0;

    	@Override
    	protected Integer doInBackground(String... param)
    	{		
    		loginResult=looclApiConnection.RequestNumberOfNearbyDeals();
    		
    		return null;    		
    	}

    	@Override    	
    	protected void onPostExecute(Integer result)
    	{		
    		super.onPostExecute(result);		
    		
    		// Only results 1 and 3 are handled; the response is read back from the
    		// RequestNumberOfNearbyDeals preference.
    		if(loginResult==1||loginResult==3){
    			
            	String strResult=preferences.getString("RequestNumberOfNearbyDeals", "");
            		
            	try {
        			JSONObject resultJSONObject = new JSONObject(strResult);
        			
        			
        			// nearby_deals is read as a string holding a JSON array, and its length is the
        			// deal count.
        			JSONArray deals=new JSONArray(resultJSONObject.getString("nearby_deals"));
                	
                	// Zero deals produce no notification, no count and no analytics event.
                	if(deals.length()>0){
                		
                		if(resultJSONObject.has("process")){
                			
                			if(resultJSONObject.get("process").equals("lat-long")){
                				
                				transferPage = 1;
                				// Singular wording for exactly one deal; 3 gives "3 deals are
                				// active today in your location".
                				if(deals.length()==1){
                					mMessage = "1 deal is active today in your location";
                				}else{
                					mMessage = deals.length()+" deals are active today in your location";
                				}
                				
                			}else if(resultJSONObject.get("process").equals("location_id")){
                				
                				transferPage = 1;
                				if(deals.length()==1){
                					mMessage = "1 deal is active around your home today";
                				}else{
                					mMessage = deals.length()+" deals are active around your home today";
                				}
                			}else if(resultJSONObject.get("process").equals("favorites")){
                				
                				transferPage = 2;
                				if(deals.length()==1){
                					mMessage = "1 deal active today from your favourite sellers";
                				}else{
                					mMessage = deals.length()+" deals active today from your favourite sellers";
                				}
                			}
                		}
                		
                		   // Set before generateNotification so the notification is actually
                		   // posted.
                		   loginFailed = false;
                	   	   // notifies user
           			   	   CommonUtilities.displayMessage(getApplication(), mMessage);
           			       generateNotification(getApplication(), mMessage);
           			       
           			       
           		       		// The count is raised only after a notification with at least one deal.
           		       		countNotification();
           		       		
           		       		// Sends an analytics event with the deal count as its value.
           		       		looclApiConnection.SendAnalyticsEvent(4,
       							"Received deals notification","",deals.length());
                	}
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
            	
    		}
    	}
    	
    	@Override    	
    	protected void onProgressUpdate(Integer... values)
    	{		
    		super.onProgressUpdate(values);		
    	}

    	@Override    	
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    	}
    }
    
    /**
     * Sends the second nearby-deals request started by ping messages; the result code is kept in
     * loginResult.
     */
    class RequestNumberOfNearbyDeals2AsyncTask extends AsyncTask<String, Integer, Integer>
    {
    	int loginResult=0;

    	@Override
    	protected Integer doInBackground(String... param)
    	{		
    		// Called on the background thread; the method takes no arguments and reads whatever it
    		// needs itself.
    		loginResult=looclApiConnection.RequestNumberOfNearbyDeals2();
    		
    		return null;    		
    	}

    	@Override    	
    	protected void onPostExecute(Integer result)
    	{		
    		super.onPostExecute(result);		
    		
    		if(loginResult!=0&&loginResult!=1&&loginResult==3){
    			
    			
    		}
    	}
    	
    	@Override    	
    	protected void onProgressUpdate(Integer... values)
    	{		
    		super.onProgressUpdate(values);		
    	}

    	@Override    	
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    	}
    }
	
}
