/*
 * Backs a seller's list of deals: each row shows a deal's name, image and either a live countdown
 * or its next scheduled start, with stop, edit-schedule and clear-or-delete actions. Three lists
 * are kept: data is what the list shows, dbData is the full set that filter() searches, and
 * oriData is the caller's list, into which deletions, stops, updates, countdown changes and
 * downloaded images are also written. A row action confirms in a dialog, records the chosen deal
 * in deleteId, deleteItem and preferences, then starts an AsyncTask whose onPostExecute changes
 * the lists; the delete, stop and update tasks treat 1 or 3 as success and show a toast on 0 or 2.
 * Images come from the item, from a Base64 string cached in preferences under "seller_item_" plus
 * the deal id, or from DownloadAsyncTask.
 */
package com.app.loocl;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * getCount, getItem and getItemId read data directly; since data is the same list given to super,
 * these overrides and the ArrayAdapter methods see the same rows.
 */
public class LooclSellerListAdapter extends ArrayAdapter<LooclDataStructure.LooclSellerListItem> {
	private List<LooclDataStructure.LooclSellerListItem> data = new ArrayList<LooclDataStructure.LooclSellerListItem>();
	/**
	 * After construction this holds the caller's list, not this initial empty one, so changes here
	 * reach the caller's list; updateList clears and refills it rather than replacing the
	 * reference.
	 */
	public List<LooclDataStructure.LooclSellerListItem> oriData = new ArrayList<LooclDataStructure.LooclSellerListItem>();
	private List<LooclDataStructure.LooclSellerListItem> dbData;
	private LayoutInflater mInflater;
	private Context context;
	
	/**
	 * Built from the Application in the constructor and used by all four tasks for their calls.
	 */
	LooclApiConnection looclApiConnection;
	public Application application;
	
	/**
	 * Id and item of the deal most recently picked in a stop, clear-schedule or delete dialog.
	 * Only one value is held, and each task reads it when it finishes, so a task acts on whichever
	 * deal was chosen last.
	 */
	int deleteId = 0;
	LooclDataStructure.LooclSellerListItem deleteItem = null;
	/**
	 * Set true by stop and false by clear-schedule; UpdateDealAsyncTask picks its branch on it.
	 */
	boolean stopForUpdate = false;
	/**
	 * True from confirming a stop or clear-schedule until that task's onPostExecute; while true, a
	 * countdown that reaches zero leaves its item alone instead of rolling it to its next day or
	 * removing it.
	 */
	boolean handling = false;
	
	/**
	 * Sets up preferences and the editor first, since getView and writeLocalData use both;
	 * no_item_view is the view the tasks show once the last row is gone.
	 */
	public LooclSellerListAdapter(Context context, int rid,
			List<LooclDataStructure.LooclSellerListItem> list, Application app, List<LooclDataStructure.LooclSellerListItem> oriData, ImageView no_item_view) {
		super(context, rid, list);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		// Stores the caller's reference, replacing the field's initial empty list.
		this.oriData = oriData;
		looclApiConnection = new LooclApiConnection(app);
		this.application = app;
		this.context = context;
		mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // data is the same list handed to super, so changes to it are what the adapter
                // shows. dbData is a separate snapshot that filter() searches; a deal removed from
                // data or replaced there is removed or replaced in it too.
                data = list;
        // the data to search
        dbData = new ArrayList<LooclDataStructure.LooclSellerListItem>();
        dbData.addAll(data);
        this.no_item_view = no_item_view;
        System.out.println("list:" + list.size() + " dbDataSize:" + dbData.size());
	}
	
	/**
	 * Only the tasks make this visible, when data becomes empty; nothing here hides it again, and
	 * filter() never changes it.
	 */
	ImageView no_item_view;
    @Override
    public int getCount() {
            return data.size();
    }

    @Override
    public LooclDataStructure.LooclSellerListItem getItem(int position) {
            return data.get(position);
    }

    @Override
    public long getItemId(int position) {
            // Returns the position as the id, so ids shift whenever filter() or a task removes
            // rows.
            return position;
    }
    
    /**
     * Both arguments are copied before any list is cleared, so a caller may pass this adapter's
     * own data or oriData without losing their contents. The shown rows and the search set both
     * become datas, which also drops any active filter, and oriData is refilled in place so the
     * caller's reference stays current.
     */
    public void updateList(List<LooclDataStructure.LooclSellerListItem> oriDatas, List<LooclDataStructure.LooclSellerListItem> datas) {
    	List<LooclDataStructure.LooclSellerListItem> newOriData = new ArrayList<LooclDataStructure.LooclSellerListItem>(oriDatas);
    	List<LooclDataStructure.LooclSellerListItem> newDBData = new ArrayList<LooclDataStructure.LooclSellerListItem>(datas);
    	
    	dbData.clear();
    	data.clear();
    	oriData.clear();
    	
    	dbData.addAll(newDBData);
   	    data.addAll(newDBData);
    	oriData.addAll(newOriData);
    	
    	super.notifyDataSetChanged();
    }
    
    /**
     * Rebuilds data from dbData on every call, so successive filters do not narrow one another.
     * Matching is a case-insensitive substring test on dealName in the default locale: "PI"
     * becomes "pi" and matches a deal named "Pizza Night". charText and every dealName must be
     * non-null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        data.clear();
        // Empty text restores every deal in dbData, in its stored order.
        if (charText.length() == 0) {
            data.addAll(dbData);
        } else {
            for (int i=0; i < dbData.size(); ++i) {
            	LooclDataStructure.LooclSellerListItem item = dbData.get(i);
            	if (item.dealName.toLowerCase(Locale.getDefault()).contains(charText))
                {
                     data.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * Each call inflates a new row and does not use convertView, so every row gets its own
     * listeners and, for a live deal, its own countdown chain. The action buttons are looked up in
     * the outer layout, while the name, image and time come from the inner content layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

            final LooclDataStructure.LooclSellerListItem item = getItem(position);
            
            View view = mInflater.inflate(R.layout.loocl_seller_list_item_scroll, null);
            
            // The content layout is inserted into main_view's parent at main_view's own index, so
            // it comes first and main_view follows; both are set to the screen width in pixels.
            View main_view = view.findViewById(R.id.main_view);
            ViewGroup parent2 = (ViewGroup) main_view.getParent();
			int index = parent2.indexOfChild(main_view);
			View vi = mInflater.inflate(R.layout.loocl_seller_list_item, parent2, false);

			DisplayMetrics dimension = getContext().getResources().getDisplayMetrics();
			int width = dimension.widthPixels;

			main_view.getLayoutParams().width = width;
			vi.getLayoutParams().width = width;
			parent2.addView(vi, index);
            
            TextView title = (TextView) vi.findViewById(R.id.name);
            final ImageView img = (ImageView) vi.findViewById(R.id.img);
            
            // No image known yet: the tag is set to the deal id before the download starts,
            // because DownloadAsyncTask uses it to find the image name and the preference key.
            if (item.hasImage == false) {
            	Handler handler1 = new Handler();
		        Runnable update_runnable1 = new Runnable() {
		            public void run() {
		            	img.setTag(item.dealId);
	            		DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask();
	            		downloadAsyncTask.execute(img);
		        	}
		        };
		        // A zero delay still defers the download until after getView returns; the Handler
		        // is bound to the thread that calls getView.
		        handler1.postDelayed(update_runnable1, 0);
            } else {
            	// Sources in order: a bitmap already on the item, then the Base64 string cached in
            	// preferences, then a fresh download. Decoding from preferences stores the bitmap
            	// on the item, so later calls take the first branch.
            	if (item.dealImage != null) {
            		img.setImageBitmap(item.dealImage);
            	} else if (!preferences.getString("seller_item_" + String.valueOf(item.dealId), "").equals("")) {
            		// The cached string is Base64 text; decoding gives the raw image bytes that
            		// BitmapFactory turns into a bitmap.
            		byte[] imgbyte = Base64.decode(preferences.getString("seller_item_" + String.valueOf(item.dealId), "").getBytes(), Base64.DEFAULT);
            		
    	    		InputStream stream = new ByteArrayInputStream(imgbyte);
    	    		item.dealImage = BitmapFactory.decodeStream(stream);
    	    		img.setImageBitmap(item.dealImage);
    	    		System.gc();
            	} else {
            		img.setTag(item.dealId);
	        		DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask();
            		downloadAsyncTask.execute(img);
            	}
            } 

			title.setText(item.dealName);
			
			final TextView time = (TextView) vi.findViewById(R.id.time);
			final TextView stop_deal = (TextView) view.findViewById(R.id.stop_deal);
			
			final TextView edit_schedule = (TextView) view.findViewById(R.id.edit_schedule); 
			

			final TextView clear_schedule = (TextView) view.findViewById(R.id.clear_schedule); 
			
			final ImageView time_img = (ImageView) vi.findViewById(R.id.time_img);
			
			time_img.setImageResource(R.drawable.timer_live);
			
			// Tapping the row copies the deal into preferences before opening the detail screen;
			// no extras are put on the Intent.
			vi.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
					writeLocalData(item);
	    			Intent i = new Intent(context, LooclSellerListDetailActivity.class);
			 		context.startActivity(i);
	        	}
	        });

			stop_deal.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
					
					// Not cancelable, so only the two buttons close the dialog.
					alertDialog.setCancelable(false);
					
					alertDialog.setTitle("Stop Deal Now");
		 
			        // Setting Dialog Message
			        alertDialog.setMessage("Are you sure you want to stop this deal early?");

			        alertDialog.setPositiveButton("Stop Deal", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            	
			            	// handling holds off the countdown's end-of-time handling until
			            	// StopDealAsyncTask finishes. The deal is written to preferences
			            	// before the task starts, and the task itself takes no arguments.
			            	handling = true;
			            	stopForUpdate = true;
			            	deleteId = item.dealId;
			            	deleteItem = item;
							writeLocalData(deleteItem);
			            	
			            	// psDialog is dismissed in the task's onPostExecute.
			            	psDialog = ProgressDialog.show(getContext(), "Message", "Stopping deal, please wait...");
			                StopDealAsyncTask stopDealAsyncTask = new StopDealAsyncTask();
			            	stopDealAsyncTask.execute();
			            }
			        });
			        // Setting Negative "NO" Button
			        alertDialog.setNegativeButton("Continue Deal", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
			        });

			        // Showing Alert Message
			        alertDialog.show();
	    		}
	        });
			
			edit_schedule.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
					// Fills the create-deal preference keys before opening the editor for dealMode
					// 1 to 4; any other mode writes the data but opens nothing.
					writeLocalData(item);
					
					if (item.dealMode == 1) {
						Intent i = new Intent(context, LooclSellerDiscountASingleItemActivity.class);
						context.startActivity(i);
					} else if (item.dealMode == 2) {
						Intent i = new Intent(context, LooclSellerDiscountAProductRangeActivity.class);
						context.startActivity(i);
					} else if (item.dealMode == 3) {
						Intent i = new Intent(context, LooclSellerFreeGiftWithPurchaseActivity.class);
						context.startActivity(i);
					} else if (item.dealMode == 4) {
	                    Intent i = new Intent(context, LooclSellerBuyXGet1FreeActivity.class);
	                    context.startActivity(i);
	                }
			 		
	        	}
	        });
			
			clear_schedule.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			// A scheduled deal offers to clear its schedule; an unscheduled one, whose
	    			// buttons read Schedule and Delete, offers deletion instead.
	    			if (item.isScheduled == true) {
		    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
						
						alertDialog.setCancelable(false);
						
						alertDialog.setTitle("Clear Schedule");
			 
				        // Setting Dialog Message
				        alertDialog.setMessage("Are you sure you want to clear this deal's schedule?");
	
				        alertDialog.setPositiveButton("Clear Schedule", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            	
				            	handling = true;
				            	// stopForUpdate false sends UpdateDealAsyncTask down its branch
				            	// that removes the row.
				            	stopForUpdate = false;
				            	
				            	// These changes are made to the item before the update is sent,
				            	// and writeLocalData copies them into preferences.
				            	item.isScheduled = false;
				            	Calendar cal = Calendar.getInstance();
				    			// Both times keep their time of day but move to 3 January 1970 in
				    			// the device's time zone; values are seconds, multiplied by 1000
				    			// for Calendar. Example: a start at 09:30 local on any date
				    			// becomes 09:30 on 3 January 1970.
				    			cal.setTimeInMillis(item.start_time*1000);
				    			cal.set(Calendar.YEAR, 1970);
				    			cal.set(Calendar.MONTH, Calendar.JANUARY);
				    			cal.set(Calendar.DATE, 3);
				    			// Dividing by 1000 returns the value to seconds and drops any
				    			// leftover milliseconds.
				    			item.start_time = cal.getTimeInMillis()/1000;
				    			
				    			cal = Calendar.getInstance();
				    			cal.setTimeInMillis(item.finishedUTime*1000);
				    			cal.set(Calendar.YEAR, 1970);
				    			cal.set(Calendar.MONTH, Calendar.JANUARY);
				    			cal.set(Calendar.DATE, 3);
				    			item.finishedUTime = cal.getTimeInMillis()/1000;
				    			// Seven zeros, one per weekday from Sunday to Saturday, mean no
				    			// repeat day.
				    			item.recurring_days = "0000000";
				            	item.isLive = false;
	
				            	deleteId = item.dealId;
				            	deleteItem = item;
				            	writeLocalData(deleteItem);
				            	
				            	psDialog = ProgressDialog.show(getContext(), "Message", "Updating deal, please wait...");
				                UpdateDealAsyncTask udpateDealAsyncTask = new UpdateDealAsyncTask();
			                	udpateDealAsyncTask.execute();
				            }
				        });
				        // Setting Negative "NO" Button
				        alertDialog.setNegativeButton("Keep Schedule", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				            }
				        });
	
				        // Showing Alert Message
				        alertDialog.show();
	    			} else {
	    				
	    				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
						
						alertDialog.setCancelable(false);
						
						alertDialog.setTitle("Delete Deal");
			 
				        // Setting Dialog Message
				        alertDialog.setMessage("Are you sure you want to delete this deal entirely?");

				        alertDialog.setPositiveButton("Delete Deal", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            	
					        	// Delete does not set handling or call writeLocalData; only the
					        	// deal id is written to preferences before the task starts.
					        	deleteId = item.dealId;
					        	editor.putInt("seller_item_detail_id", item.dealId);
								editor.commit();
				            	
				            	psDialog = ProgressDialog.show(getContext(), "Message", "Deleting deal, please wait...");
				                DeleteDealAsyncTask deleteDealAsyncTask = new DeleteDealAsyncTask();
				            	deleteDealAsyncTask.execute();
				            }
				        });
				        // Setting Negative "NO" Button
				        alertDialog.setNegativeButton("Keep Deal", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				            }
				        });

		                // Showing Alert Message
		                alertDialog.show();
	    			}
	            }
	        });
			
			if (item.isScheduled == true) {
				
				// A live deal hides edit and clear; a scheduled but not live deal hides stop
				// instead.
				if (item.isLive == true) {
					edit_schedule.setVisibility(View.GONE);
					clear_schedule.setVisibility(View.GONE);
					
					time.setTextColor(Color.parseColor("#d41b45"));
					// The runnable reposts itself every half second, and getParent tells it
					// whether the row is still attached.
					final Handler handler = new Handler();
			        final Runnable update_runnable = new Runnable() {
			            public void run() {
			            	// A row the list has let go of ends its chain; the row drawn in its
			            	// place runs its own.
			            	if (view.getParent() == null) return;
			            	// calendar is now; calendar2 starts as the end time.
			            	Calendar calendar = Calendar.getInstance();

			            	Calendar calendar2 = Calendar.getInstance();
			            	// Only the time of day of finishedUTime counts, because it is moved
			            	// onto today's date. Example: an end at 18:00 with the clock at
			            	// 16:58:55 gives a distance of 3665 seconds.
			            	calendar2.setTimeInMillis(item.finishedUTime*1000);
			            	
			            	calendar2.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			            	calendar2.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			            	calendar2.set(Calendar.DATE, calendar.get(Calendar.DATE));
			            	
			            	
			            	// Both sides are cut to whole seconds before subtracting; zero or less
			            	// ends the countdown.
			            	long distance = (calendar2.getTimeInMillis())/1000 - (calendar.getTimeInMillis())/1000;
			            	
			            	if (distance > 0) {
					            // Example: a distance of 3665 gives hour 1, minute_distance 65,
					            // minute 1 and second 5, shown as "Time remaining 01:01:05".
					            int hour = (int)distance/3600;
					            if (hour*3600 > distance)
					            	hour --;
					            int minute_distance = (int)distance - hour*3600;
					            int minute = minute_distance/60;
					            if (minute*60 > minute_distance)
					            	minute --;
					            int second = minute_distance - minute*60;
					            
					            time.setText("Live Now\n" + "Time remaining " + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second));
					            
			            		// Re-runs every half second while time remains and the row is
			            		// shown. Once distance reaches zero the runnable is not posted again.
			            		handler.postDelayed(this, 500);
				            } else if (handling == false) {
			            		// Time is up and no stop or clear is in progress. The deal stops
			            		// being live, then either rolls forward to its next set weekday
			            		// or, with no repeat day, is removed from the shown and search
			            		// lists.
			            		item.isLive = false;
			            		
			            		// recurring_days has seven characters with Sunday first; point is
			            		// the weekday of the end time on the same 0 to 6 scale.
			            		if (item.recurring_days.contains("1")) {
			            				System.out.println("112");
				            			Calendar ca = Calendar.getInstance();
										ca.setTimeInMillis(item.finishedUTime*1000);
										int point = 0;
										if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
											point = 0;
										if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
											point = 1;
										if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
											point = 2;
										if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
											point = 3;
										if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
											point = 4;
										if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
											point = 5;
										if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
											point = 6;
				                    
				                        // Searches forward from the day after point, wraps past
				                        // Saturday to Sunday, and checks point itself last; the
				                        // enclosing contains("1") check guarantees a hit. Example:
				                        // point 6 with only Sunday set stops at j 0 on index 0.
				                        int nextReurringDay = 0;
				                        
				                        for (int j=0;j<7;j++) {
				                            if (j+point+2 <= 7
				                                    && item.recurring_days
				                                            .substring(j+point+1, j+point+2)
				                                            .equals("1")) {
				                                nextReurringDay = j + point + 1;
				                                break;
				                            } else if (j+point+2 > 7
				                                    && item.recurring_days
				                                            .substring(j+point-6, j+point-5)
				                                            .equals("1")) {
				                                nextReurringDay = j + point - 6;
				                                break;
				                            }
				                        }
				                        
				                        nextReurringDay += 7;
				                        
				                        // Days to move forward, in seconds. The +7 above keeps the
				                        // difference positive when the search wrapped past
				                        // Saturday. Example: ending on Friday (point 5) with only
				                        // Monday set, the loop stops at index 1, so (1+7-5-1)%7+1 = 3
				                        // days = 259200 seconds, landing on Monday.
				                        long increaseTime = ((nextReurringDay - point - 1) % 7 + 1) * 86400;
				                        
				                        // finishedUTime is in seconds, so increaseTime is days
				                        // times 86400.
				                        item.finishedUTime += increaseTime;
				    					
				    					// oriData may hold a different object for the same deal,
				    					// so it is found by dealId and updated as well.
				    					for (int j=0;j<oriData.size();j++) {
			    							if (oriData.get(j).dealId == item.dealId) {
			    								oriData.get(j).finishedUTime = item.finishedUTime;
			    								oriData.get(j).isLive = false;
			    								break;
			    							}
			    						}
				    					
				    					for (int j=0;j<data.size();j++) {
			    							if (data.get(j).dealId == item.dealId) {
			    								data.get(j).finishedUTime = item.finishedUTime;
			    								data.get(j).isLive = false;
			    								break;
			    							}
			    						}
			            		} else {
			            			// With no repeat day the deal leaves the list: it is
			            			// unscheduled in oriData and removed from data, and the same
			            			// object is removed from dbData.
			            			item.isScheduled = false;
			            			for (int j=0;j<oriData.size();j++) {
		    							if (oriData.get(j).dealId == item.dealId) {
		    								oriData.get(j).isLive = false;
		    								oriData.get(j).isScheduled = false;
		    								break;
		    							}
		    						}
			            			for (int j=0;j<data.size();j++) {
		    							if (data.get(j).dealId == item.dealId) {
		    								dbData.remove(data.remove(j));
		    								break;
		    							}
		    						}
				            	}
			            		
			            		notifyDataSetChanged();
			            	}
			        	}
			        };
			        // Runs the first tick at once.
			        handler.postDelayed(update_runnable, 0);
					
					time_img.setImageResource(R.drawable.timer_live);
				} else {
					// Scheduled but not live: shows when the deal next runs.
					Calendar calendar = Calendar.getInstance();
					stop_deal.setVisibility(View.GONE);
					
					time.setTextColor(Color.parseColor("#f59e00"));
					SimpleDateFormat df = new SimpleDateFormat("EE dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
	
					Calendar ca = Calendar.getInstance();
					ca.setTimeInMillis(item.finishedUTime*1000);
					// A repeating deal whose end time has passed is moved forward once to its next
					// set weekday; only this item changes, not oriData. Example: ending on
					// Wednesday (point 3) with only Wednesday set, the search wraps and stops at j
					// 6 on index 3, so (3+7-3-1)%7+1 = 7 days.
					if (item.recurring_days.contains("1") && (ca.getTimeInMillis())/1000 < (calendar.getTimeInMillis())/1000) {
						int point = 0;
						if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							point = 0;
						if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
							point = 1;
						if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
							point = 2;
						if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
							point = 3;
						if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
							point = 4;
						if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
							point = 5;
						if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							point = 6;
	            
                        int nextReurringDay = 0;
                        
                        for (int j=0;j<7;j++) {
                            if (j+point+2 <= 7
                                    && item.recurring_days
                                            .substring(j+point+1, j+point+2)
                                            .equals("1")) {
                                nextReurringDay = j + point + 1;
                                break;
                            } else if (j+point+2 > 7
                                    && item.recurring_days
                                            .substring(j+point-6, j+point-5)
                                            .equals("1")) {
                                nextReurringDay = j + point - 6;
                                break;
                            }
                        }
                        
                        nextReurringDay += 7;
                        
                        long increaseTime = ((nextReurringDay - point - 1) % 7 + 1) * 86400;
                        
                        item.finishedUTime += increaseTime;
					}
					// The shown date is the end time's date combined with the start time's hour,
					// minute and second, formatted with English day names.
					calendar.setTimeInMillis(item.finishedUTime*1000);
					
					Calendar calendar2 = Calendar.getInstance();
					calendar2.setTimeInMillis(item.start_time*1000);

					calendar.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
	            	calendar.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
	            	calendar.set(Calendar.SECOND, calendar2.get(Calendar.SECOND));
	                
	                String formattedDate = df.format(calendar.getTime());
					time.setText("Scheduled for\n" + formattedDate);
	
					time_img.setImageResource(R.drawable.timer_scheduled);
				}
			} else {
				// An unscheduled deal shows no time and relabels edit and clear as Schedule and
				// Delete; the click handlers branch on isScheduled and dealMode, not on the text.
				stop_deal.setVisibility(View.GONE);
				edit_schedule.setText("Schedule");
				clear_schedule.setText("Delete");
				time.setTextColor(Color.parseColor("#f59e00"));
				
				time_img.setVisibility(View.GONE);
				time.setText("");
			}
			
            return view;
    }
    
    /**
     * Copies a deal into two groups of preferences, the seller_item_detail keys and the
     * seller_create_new_deal keys, plus deal_edit_mode set true; each group is committed before
     * the next is written. recurring_days must have at least seven characters, because each
     * weekday flag is read by position with Sunday at index zero.
     */
    void writeLocalData(LooclDataStructure.LooclSellerListItem item) {
		editor.putString("seller_item_detail_name", item.dealName);
    	editor.putString("seller_item_detail_imageName", item.image);
    	editor.putInt("seller_item_detail_id", item.dealId);
    	editor.putBoolean("seller_item_detail_isExclusive", item.isExclusive);
    	editor.putBoolean("seller_item_detail_isLimit", item.isLimit);
    	editor.putBoolean("seller_item_detail_isScheduled", item.isScheduled);
    	editor.putBoolean("seller_item_detail_isLive", item.isLive);
		editor.commit();
    	
    	//seller_create_deal
    	editor.putBoolean("deal_edit_mode", true);
    	
    	editor.putBoolean("seller_create_new_deal_limit", item.isLimit);
    	editor.putBoolean("seller_create_new_deal_exclusive", item.isExclusive);
    	
    	// Copies the Base64 image string cached for this deal, or an empty string when none is
    	// cached.
    	editor.putString("seller_create_new_deal_img", preferences.getString("seller_item_" + String.valueOf(item.dealId), ""));
    	if (item.recurring_days.contains("1")) {
    		editor.putBoolean("seller_create_new_deal_repeat", true);
    	} else {
    		editor.putBoolean("seller_create_new_deal_repeat", false);
    	}
    	
    	
		
		editor.putString("seller_create_new_deal_recurring_days",item.recurring_days);
    	
    	// Example: "0100010" sets mon and fri true and the other five days false.
    	if (item.recurring_days.subSequence(0, 1).equals("1")) {
			editor.putBoolean("seller_create_new_deal_sun",true);
		} else {
			editor.putBoolean("seller_create_new_deal_sun",false);
		}
		if (item.recurring_days.subSequence(1, 2).equals("1")) {
			editor.putBoolean("seller_create_new_deal_mon",true);
		} else {
			editor.putBoolean("seller_create_new_deal_mon",false);
		}
		if (item.recurring_days.subSequence(2, 3).equals("1")) {
			editor.putBoolean("seller_create_new_deal_tue",true);
		} else {
			editor.putBoolean("seller_create_new_deal_tue",false);
		}
		if (item.recurring_days.subSequence(3, 4).equals("1")) {
			editor.putBoolean("seller_create_new_deal_wed",true);
		} else {
			editor.putBoolean("seller_create_new_deal_wed",false);
		}
		if (item.recurring_days.subSequence(4, 5).equals("1")) {
			editor.putBoolean("seller_create_new_deal_thu",true);
		} else {
			editor.putBoolean("seller_create_new_deal_thu",false);
		}
		if (item.recurring_days.subSequence(5, 6).equals("1")) {
			editor.putBoolean("seller_create_new_deal_fri",true);
		} else {
			editor.putBoolean("seller_create_new_deal_fri",false);
		}
		if (item.recurring_days.subSequence(6, 7).equals("1")) {
			editor.putBoolean("seller_create_new_deal_sat",true);
		} else {
			editor.putBoolean("seller_create_new_deal_sat",false);
		}
    	
    	// Times are stored as the item keeps them, in seconds.
    	editor.putLong("seller_create_new_deal_start_time", item.start_time);
    	editor.putLong("seller_create_new_deal_end_time", item.finishedUTime);
    	
    	editor.putString("seller_create_new_deal_description", item.details);
    	
    	editor.commit();
    	
    	// Mode keys are written only for modes 1 to 4; for any other mode, the name, price and
    	// mode keys keep whatever an earlier call stored.
    	if (item.dealMode == 1) {
    		editor.putString("seller_create_new_deal_mode", "1");
    		editor.putString("seller_create_new_deal_name", item.item_name);
    		editor.putString("seller_create_new_deal_original_price", item.original_price);
    		editor.putString("seller_create_new_deal_discount_price", item.discount_amount);
    		// unit is false for a percent discount and true for any other discount_type;
    		// discount_type must be non-null.
    		if (item.discount_type.equals("%")) {
    			editor.putBoolean("seller_create_new_deal_unit", false);
    		} else {
    			editor.putBoolean("seller_create_new_deal_unit", true);
    		}
    		
    		editor.commit();
    	} else if (item.dealMode == 2) {
    		editor.putString("seller_create_new_deal_mode", "2");
    		editor.putString("seller_create_new_deal_name", item.item_name);
    		editor.putString("seller_create_new_deal_original_price", item.discount_amount);
    		editor.commit();
    	} else if (item.dealMode == 3) {
    		editor.putString("seller_create_new_deal_mode", "3");
    		
    		// For mode 3, the free product fills the name and original-price keys, and the paid
    		// product fills the purchase-name and discount-price keys.
    		editor.putString("seller_create_new_deal_name", item.free_product);
    		editor.putString("seller_create_new_deal_original_price", item.free_product_value);
    		editor.putString("seller_create_new_deal_purchase_item_name", item.paid_product);
    		editor.putString("seller_create_new_deal_discount_price", item.paid_product_value);
    		
    		editor.commit();
    	} else if (item.dealMode == 4) {
            editor.putString("seller_create_new_deal_mode", "4");
            
            editor.putString("seller_create_new_deal_name", item.item_name);
            editor.putString("seller_create_new_deal_original_price", item.item_value);
            editor.putString("seller_create_new_deal_discount_price", item.minimum_amount);
            
            editor.commit();
        }
    }
	
	/**
	 * preferences is static, so every adapter instance shares it and each constructor replaces
	 * it. The editor and psDialog belong to this adapter; psDialog holds only its latest progress
	 * dialog.
	 */
	static SharedPreferences preferences;
	SharedPreferences.Editor editor;
	ProgressDialog psDialog;
	

	/**
	 * Runs the delete call off the UI thread and keeps its code in loginResult; onPostExecute, on
	 * the UI thread, dismisses psDialog and applies the result. The deal is known only through
	 * deleteId, read when the task finishes.
	 */
	class DeleteDealAsyncTask extends AsyncTask<String, Integer, Integer> {
    	
    	@Override
        protected Integer doInBackground(String... param) {
            
        	// doInBackground returns null, so the outcome travels in the loginResult field, not in
        	// onPostExecute's argument.
        	loginResult = looclApiConnection.DeleteDeal();

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            psDialog.dismiss();
            
            // 0 and 2 show a toast; 1 and 3 are both handled as success; any other value changes
            // nothing after the dialog closes.
            if (loginResult == 0) {
	 			Toast.makeText(getContext(), "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
            } else if (loginResult == 1 || loginResult == 3) {
				// Removes the deal from oriData and records an analytics event for it; the row and
				// its stored entries are cleared only if the deal is also in data.
				for (int i=0;i<oriData.size();i++) {
					if (oriData.get(i).dealId == deleteId) {
						looclApiConnection.SendAnalyticsEvent(1, "Deleted", oriData.get(i).dealName, (long) -1);
						oriData.remove(i);
						break;
					}
				}
				
				for (int i=0;i<data.size();i++) {
					if (data.get(i).dealId == deleteId) {
						dbData.remove(data.remove(i));
						
						// Sets the deal's GetSingleDeal_ entry to an empty string.
						editor.putString("GetSingleDeal_" + String.valueOf(deleteId), "");
						editor.commit();
						
						JSONArray seller_all_deals;
						// Rewrites the stored id array without deleteId. Example: [4,7,9] with 9
						// deleted builds "[4,7," and then "[4,7,]", and the ",]" replacement gives
						// [4,7]. A malformed array throws JSONException, which is logged, and the
						// stored value is left unchanged.
						try {
							seller_all_deals = new JSONArray(preferences.getString("seller_all_deals", "[]"));
							
							// An empty array is left as it is.
							if (seller_all_deals.length() > 0) {
								String new_seller_all_deals = "[";
		
		                        for (int j=0;j<seller_all_deals.length();j++) {
		                            if (deleteId != seller_all_deals.getInt(j)) {
		                            	new_seller_all_deals += String.valueOf(seller_all_deals.getInt(j));
	                                    if (j < seller_all_deals.length() - 1)
	                                    	new_seller_all_deals += ",";
		                            }
		                        }
		                        
		                        new_seller_all_deals += "]";
		                        if (new_seller_all_deals.contains(",]"))
		                        	new_seller_all_deals = new_seller_all_deals.replace(",]", "]");
		                        
		                        editor.putString("seller_all_deals", new_seller_all_deals);
		                        editor.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						break;
					}
				}
				
				if (data.size() == 0) {
					no_item_view.setVisibility(View.VISIBLE);
				}
				
				notifyDataSetChanged();
				System.gc();
            } else if (loginResult == 2) {
            	Toast.makeText(getContext(), "Error occurred during deleting this deal. Please Try again later.", Toast.LENGTH_SHORT).show();
            }
         }

        @Override
        protected void onProgressUpdate(Integer... values) {
           super.onProgressUpdate(values);
        }
        
        /**
         * Starts at 0, so a result the call never sets is treated as a connection error.
         */
        int loginResult = 0;
        @Override
        protected void onPreExecute() {
           super.onPreExecute();
        }
    }
	
	/**
	 * Stops deleteId's deal, then in onPostExecute reloads it with GetSingleDealItemFromId and
	 * puts the returned item into the lists.
	 */
	class StopDealAsyncTask extends AsyncTask<String, Integer, Integer> {
    	
    	@Override
        protected Integer doInBackground(String... param) {
            
        	loginResult = looclApiConnection.StopADeal();

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            psDialog.dismiss();
            
            // handling is cleared whatever the result, so countdowns resume their end-of-time
            // handling even after an error.
            handling = false;
            
            if (loginResult == 0) {
	 			Toast.makeText(getContext(), "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
            } else if (loginResult == 1 || loginResult == 3) {
				for (int i=0;i<oriData.size();i++) {
					if (oriData.get(i).dealId == deleteId) {
						
						looclApiConnection.SendAnalyticsEvent(1, "Stopped", oriData.get(i).dealName, (long) -1);
						
						// Called from onPostExecute, which runs on the UI thread. An empty result
						// leaves all lists as they were.
						List<LooclDataStructure.LooclSellerListItem> item = looclApiConnection
									.GetSingleDealItemFromId(
											String.valueOf(deleteId));
						if (item.size() > 0) {
							// The fresh item replaces the old entry in oriData; if it is no longer
							// scheduled it leaves data and dbData, otherwise it takes the old
							// object's place in both.
							oriData.set(i, item.get(0));
							if (item.get(0).isScheduled == false) {
								for (int j=0;j<data.size();j++) {
									if (data.get(j).dealId == deleteId) {
										dbData.remove(data.remove(j));
										break;
									}
								}
								if (data.size() == 0) {
									no_item_view.setVisibility(View.VISIBLE);
								}
							} else {
								for (int j=0;j<data.size();j++) {
									if (data.get(j).dealId == deleteId) {
										// dbData is changed before data.set, because data.get(j)
										// must still return the old object for replaceAll to find
										// it; replaceAll swaps every element equal to that object.
										Collections.replaceAll(dbData, data.get(j), item.get(0));
										data.set(j, item.get(0));
										break;
									}
								}
							}
						}
						
						
						break;
					}
				}
				
				notifyDataSetChanged();
            } else if (loginResult == 2) {
            	Toast.makeText(getContext(), "Error occurred during stopping this deal. Please Try again later.", Toast.LENGTH_SHORT).show();
            }
         }

        @Override
        protected void onProgressUpdate(Integer... values) {
           super.onProgressUpdate(values);
        }
        
        int loginResult = 0;
        @Override
        protected void onPreExecute() {
           super.onPreExecute();
        }
    }

	/**
	 * Sends the clear-schedule update and, on success, applies it to the lists along the branch
	 * chosen by stopForUpdate.
	 */
	class UpdateDealAsyncTask extends AsyncTask<String, Integer, Integer> {
    	
    	@Override
        protected Integer doInBackground(String... param) {
            
        	loginResult = looclApiConnection.UpdateDeal();

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
            psDialog.dismiss();
            
            handling = false;
            
            if (loginResult == 0) {
	 			Toast.makeText(getContext(), "Internet connection error. Please connect to 3G or WiFi to use this feature.", Toast.LENGTH_SHORT).show();
            } else if (loginResult == 1 || loginResult == 3) {
	    		// stopForUpdate false: the deal is marked unscheduled with no repeat days in
	    		// oriData, and its row is removed from data and dbData.
	    		if (stopForUpdate == false) {
	    			for (int i=0;i<oriData.size();i++) {
						if (oriData.get(i).dealId == deleteId) {
							looclApiConnection.SendAnalyticsEvent(1, "Updated", oriData.get(i).dealName, (long) -1);
							oriData.get(i).isScheduled = false;
							oriData.get(i).recurring_days = "0000000";
							oriData.get(i).isLive = false;
							break;
						}
					}
					
					for (int i=0;i<data.size();i++) {
						if (data.get(i).dealId == deleteId) {
							dbData.remove(data.remove(i));
							break;
						}
					}
					if (data.size() == 0) {
						no_item_view.setVisibility(View.VISIBLE);
					}
	    		} else {
	    			// stopForUpdate true: a repeating deleteItem is rolled to its next set
	    			// weekday, as the countdown does, and keeps its row; a non-repeating one is
	    			// unscheduled in oriData and removed from the shown lists.
	    			for (int i=0;i<oriData.size();i++) {
						if (oriData.get(i).dealId == deleteId) {
							looclApiConnection.SendAnalyticsEvent(1, "Updated", oriData.get(i).dealName, (long) -1);
							if (deleteItem.recurring_days.contains("1")) {
			        			Calendar ca = Calendar.getInstance();
								ca.setTimeInMillis(deleteItem.finishedUTime*1000);
								int point = 0;
								if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
									point = 0;
								if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
									point = 1;
								if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
									point = 2;
								if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
									point = 3;
								if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
									point = 4;
								if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
									point = 5;
								if (ca.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
									point = 6;
		                    
		                        int nextReurringDay = 0;
		                        
		                        for (int j=0;j<7;j++) {
		                            if (j+point+2 <= 7
		                                    && deleteItem.recurring_days
		                                            .substring(j+point+1, j+point+2)
		                                            .equals("1")) {
		                                nextReurringDay = j + point + 1;
		                                break;
		                            } else if (j+point+2 > 7
		                                    && deleteItem.recurring_days
		                                            .substring(j+point-6, j+point-5)
		                                            .equals("1")) {
		                                nextReurringDay = j + point - 6;
		                                break;
		                            }
		                        }
		                        
		                        nextReurringDay += 7;
		                        
		                        long increaseTime = ((nextReurringDay - point - 1) % 7 + 1) * 86400;
		                        
		                        deleteItem.finishedUTime += increaseTime;
		                        oriData.get(i).finishedUTime = deleteItem.finishedUTime;
		                        oriData.get(i).isLive = false;
		                        
		                        // Leaves the oriData loop and skips the removal below, so a
		                        // repeating deal keeps its row.
		                        break;
	        				}
							oriData.get(i).isScheduled = false;
							for (int j=0;j<data.size();j++) {
								if (data.get(j).dealId == deleteId) {
									dbData.remove(data.remove(j));
									break;
								}
							}
							if (data.size() == 0) {
								no_item_view.setVisibility(View.VISIBLE);
							}
							break;
	    				}
	    			}
	    		}
				
				notifyDataSetChanged();
            } else if (loginResult == 2) {
            	Toast.makeText(getContext(), "Error occurred during updating this deal. Please Try again later.", Toast.LENGTH_SHORT).show();
            }
         }

        @Override
        protected void onProgressUpdate(Integer... values) {
           super.onProgressUpdate(values);
        }
        
        int loginResult = 0;
        @Override
        protected void onPreExecute() {
           super.onPreExecute();
        }
    }
	
	
	
	/**
	 * Finds the image name for the deal whose id is the ImageView's tag and downloads it in the
	 * background. On success, it reads the Base64 string under seller_item_ plus that id from
	 * preferences, decodes it and shows it.
	 */
	class DownloadAsyncTask extends AsyncTask<ImageView, Integer, Integer> {
    	
    	ImageView imgView;
    	
    	@Override
        protected Integer doInBackground(ImageView... param) {
        	imgView = param[0];
        	
        	String imgName = "";
            
            for (int i=0;i<data.size();i++) {
            	// The tag is the deal id as an Integer; its text is parsed back and compared with
            	// each dealId. If the deal is not in data, for example because filter() hid it,
            	// imgName stays empty, nothing is downloaded and loginResult stays 0.
            	if (Integer.valueOf(param[0].getTag().toString()) == data.get(i).dealId) {
            		imgName = data.get(i).image;
            		break;
            	}
            }
            
            if (!imgName.equals("")) {
            	loginResult = looclApiConnection.DownloadImage(param[0].getTag().toString(), imgName);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Only results 1 and 3 load the image; any other result leaves the ImageView as it
            // was.
            if (loginResult == 1 || loginResult == 3) {
            	byte[] imgbyte = Base64.decode(preferences.getString("seller_item_" + imgView.getTag().toString(), "").getBytes(), Base64.DEFAULT);
				
    			InputStream stream = new ByteArrayInputStream(imgbyte);
    			Bitmap bitmap = BitmapFactory.decodeStream(stream);
    			
    			imgView.setImageBitmap(bitmap);
    			
    			// The bitmap is stored on the matching items in data and oriData and hasImage is
    			// set, so later getView calls show it without downloading again.
    			for (int i=0;i<data.size();i++) {
					if (Integer.valueOf(imgView.getTag().toString()) == data.get(i).dealId) {
						data.get(i).dealImage = bitmap;
						data.get(i).hasImage = true;
						break;
					}
				}
				
				for (int i=0;i<oriData.size();i++) {
					if (Integer.valueOf(imgView.getTag().toString()) == oriData.get(i).dealId) {
						oriData.get(i).dealImage = bitmap;
						oriData.get(i).hasImage = true;
						break;
					}
				}
				
		            	// Called with the same preference key once the bitmap has been stored on
		            	// the items.
		            	looclApiConnection.GenerateDeleteImageNotification("seller_item_" + imgView.getTag().toString());
				
				System.gc();
            }
         }

        @Override
        protected void onProgressUpdate(Integer... values) {
           super.onProgressUpdate(values);
        }
        
        /**
         * Starts at 0, which is also what onPostExecute sees when no download was attempted.
         */
        int loginResult = 0;
        @Override
        protected void onPreExecute() {
           super.onPreExecute();
        }
    }
	
}
