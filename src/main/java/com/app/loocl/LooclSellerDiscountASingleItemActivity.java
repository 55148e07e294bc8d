/*
 * A form for a seller to set up a single-item deal: item name, usual price, a discount given in
 * dollars or as a whole-number percentage, a limit flag, a description, a start date, start and
 * end times of day, and optional weekly repeat days. The deal's state lives in fields: two
 * Calendars for start and end, one flag per weekday, plus isRepeat, isDollars and isLimit. Taps on
 * most fields call modifyStartTime, which moves both calendars to the nearest selected weekday
 * while repeating. checkIfRepeated keeps the repeat switch and the day flags consistent. The date
 * and time pickers write into the calendars. Preview validates the form, writes every value to
 * shared preferences under seller_create_new_deal_* keys, and opens the preview screen, first
 * offering an unscheduled deal when the schedule overlaps another deal.
 */
package com.app.loocl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Each form value is held in a field rather than read back from the views, because the anonymous
 * listeners in onCreate, the picker callbacks and the two helper methods all read and write the
 * same state.
 */
public class LooclSellerDiscountASingleItemActivity extends Activity{
	/**
	 * Both are static, so every instance of this screen shares one preferences object and one
	 * editor, and each onCreate replaces them. Preview writes through the editor and commits
	 * before leaving.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	/**
	 * Time of the last date or time pick that was accepted. Both picker listeners ignore a
	 * callback that arrives within 1000 ms of it, so a time pick made less than a second after a
	 * date pick is dropped too.
	 */
	Calendar localCalendar = null;
	/**
	 * Start and end moments of the deal. Validation compares only their time of day, while the
	 * full value is saved as whole seconds since the epoch.
	 */
	Calendar startTimeCalendar = null;
	Calendar endTimeCalendar = null;
	
	/**
	 * True means the discount field holds a dollar amount and false a whole-number percentage.
	 * Saved under seller_create_new_deal_unit.
	 */
	boolean isDollars = true;
	boolean isLimit = false;
	
	/**
	 * Weekly repeat flag. checkIfRepeated keeps it in step with the seven day flags: turning it
	 * off clears every day, and turning it on with no day set selects all seven.
	 */
	boolean isRepeat = false;
	
	boolean isSun = false;
	boolean isMon = false; 
	boolean isTue = false; 
	boolean isWed = false;
	boolean isThu = false; 
	boolean isFri = false; 
	boolean isSat = false;	
	
	/**
	 * Tells the shared time listener which calendar to write. The start and stop field handlers
	 * set it just before opening their dialog.
	 */
	boolean isStartTime = true;
	
	boolean isShown = false;
	
	/**
	 * Formatted copies saved with the deal: the date as "EEE dd MMM" in the US locale, and the
	 * times as "HH:mm".
	 */
	String startDateString = "";
	String startTimeString = "";
	String endTimeString = "";
	
	LooclApiConnection looclApiConnection;
	
	ImageView repeat_switch; 
	ImageView sun; 
	ImageView mon; 
	ImageView tue; 
	ImageView wed; 
	ImageView thu; 
	ImageView fri; 
	ImageView sat;
	EditText start_date_value;
	EditText start_time_value;
	EditText stop_time_value;
	EditText other_des;
	
    /**
     * Builds the form with dollar, no-limit and no-repeat defaults, rounds the start time and
     * picks an end time, and wires every listener. In edit mode it then reloads the saved deal
     * from preferences, and finally fills the date and time fields from the two calendars.
     */
    @SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_discount_a_single_item);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The editor is created once here and reused by every listener.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		
		looclApiConnection = new LooclApiConnection(getApplication());
		
		// Declared final because the anonymous listeners below capture them.
		final EditText item_name = (EditText)findViewById(R.id.item_name);
		final EditText item_usual_value = (EditText)findViewById(R.id.item_usual_value);
		final EditText must_be_purchased_value = (EditText)findViewById(R.id.must_be_purchased_value);
		final View dollar_bg = findViewById(R.id.dollar_bg);
		start_date_value = (EditText)findViewById(R.id.start_date_value);
		start_time_value = (EditText)findViewById(R.id.start_time_value);
		stop_time_value = (EditText)findViewById(R.id.stop_time_value);
		final ImageView dollar = (ImageView)findViewById(R.id.dollar);
		final ImageView percent = (ImageView)findViewById(R.id.percent);
		final ImageView limit_yes = (ImageView)findViewById(R.id.limit_yes);
		final ImageView limit_no = (ImageView)findViewById(R.id.limit_no);
		other_des = (EditText)findViewById(R.id.other_des);
		repeat_switch = (ImageView)findViewById(R.id.repeat_switch); 
		sun = (ImageView)findViewById(R.id.sun); 
		mon = (ImageView)findViewById(R.id.mon); 
		tue = (ImageView)findViewById(R.id.tue); 
		wed = (ImageView)findViewById(R.id.wed); 
		thu = (ImageView)findViewById(R.id.thu); 
		fri = (ImageView)findViewById(R.id.fri); 
		sat = (ImageView)findViewById(R.id.sat);		
		TextView preview = (TextView)findViewById(R.id.preview);
		
		final View mask = findViewById(R.id.mask);
		final View mask2 = findViewById(R.id.mask2);
		
		// Both masks start hidden. Edit mode shows them over the content fields so that taps there
		// show a toast instead of editing.
		mask.setVisibility(View.GONE);
		mask2.setVisibility(View.GONE);
		
		// Tapping or focusing any content field calls modifyStartTime. While repeating, this
		// re-anchors the date to the nearest selected weekday counted from today. With repeat off
		// it changes nothing.
		item_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				modifyStartTime();
			}
		});
		
		item_name.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1){
					modifyStartTime();
				}
			}
		});	
		
		item_usual_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				modifyStartTime();
			}
		});
		
		item_usual_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1){
					modifyStartTime();
				}
			}
		});
		
		must_be_purchased_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				modifyStartTime();
			}
		});
		
		must_be_purchased_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1){
					modifyStartTime();
				}
			}
		});
		
		other_des.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				modifyStartTime();
			}
		});
		
		other_des.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1){
					modifyStartTime();
				}
			}
		});
		
		mask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.", Toast.LENGTH_SHORT).show();
			}
		});
		
		mask2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.", Toast.LENGTH_SHORT).show();
			}
		});
		
		// Icons match the field defaults: dollars selected, limit off, repeat off.
		dollar.setImageResource(R.drawable.icon_tick_round_active);
		percent.setImageResource(R.drawable.icon_tick_round_idle);
		limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
		limit_no.setImageResource(R.drawable.icon_tick_round_active);
		
		repeat_switch.setImageResource(R.drawable.switch_off);
		
		startTimeCalendar = Calendar.getInstance();
		endTimeCalendar = Calendar.getInstance();
		

		// The default end time depends on the current hour. At 10:20 it becomes 17:00, at 16:05 it
		// becomes 21:00, and at any hour from 18 to 23 it becomes 23:30, on today's date.
		if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 15){
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 17);
			endTimeCalendar.set(Calendar.MINUTE, 00);	
		} else if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) >= 15 && endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 18){
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 21);
			endTimeCalendar.set(Calendar.MINUTE, 00);	
		} else {
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endTimeCalendar.set(Calendar.MINUTE, 30);	
		}
		
		endTimeCalendar.set(Calendar.SECOND, 00);
		endTimeCalendar.set(Calendar.MILLISECOND, 00);
		
		// The start time is rounded down to the half hour: 10:20 becomes 10:00 and 10:45 becomes
		// 10:30. Seconds and milliseconds are zeroed so the later hour-gap check sees clean
		// values.
		if (startTimeCalendar.get(Calendar.MINUTE) >= 00 && startTimeCalendar.get(Calendar.MINUTE) < 30){
			startTimeCalendar.set(Calendar.MINUTE, 00);	
		} else {
			startTimeCalendar.set(Calendar.MINUTE, 30);	
		}
		startTimeCalendar.set(Calendar.SECOND, 00);
		startTimeCalendar.set(Calendar.MILLISECOND, 00);

			// Each unit and limit choice first calls modifyStartTime, then swaps the two tick
			// icons and sets its flag. The hint shows the expected format of the discount field.
			dollar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					modifyStartTime();
					
					dollar.setImageResource(R.drawable.icon_tick_round_active);
					percent.setImageResource(R.drawable.icon_tick_round_idle);
					
					isDollars = true;
					
					must_be_purchased_value.setHint("00.00");
				}
			});
			
			percent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					modifyStartTime();
					
					dollar.setImageResource(R.drawable.icon_tick_round_idle);
					percent.setImageResource(R.drawable.icon_tick_round_active);
					
					isDollars = false;
					
					must_be_purchased_value.setHint("00%");
				}
			});
		
			limit_yes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					modifyStartTime();
					
					limit_yes.setImageResource(R.drawable.icon_tick_round_active);
					limit_no.setImageResource(R.drawable.icon_tick_round_idle);
					
					isLimit = true;
				}
			});
			
			limit_no.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					modifyStartTime();
					
					limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
					limit_no.setImageResource(R.drawable.icon_tick_round_active);

					isLimit = false;
				}
			});
			
			// After the flip, checkIfRepeated either selects all seven days (when turning on with
			// none set) or clears them (when turning off), and then recomputes the date.
			repeat_switch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isRepeat = !isRepeat;
					
					checkIfRepeated();
				}
			});
			
			// Each of the seven day buttons follows this pattern: flip its flag and icon, then set
			// isRepeat to whether any day is still selected. Clearing the last day therefore turns
			// repeat off, and checkIfRepeated then moves the date to the nearest selected weekday.
			sun.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isSun = !isSun;
					if (isSun){
						sun.setImageResource(R.drawable.sun_active);
					} else {
						sun.setImageResource(R.drawable.sun_idle);
					}
					
					if (isSun   ||   
							isMon   || 
							isTue   || 
							isWed   || 
							isThu   || 
							isFri   ||
							isSat
							){
						
						isRepeat = true;
					} else {
						isRepeat = false;
					}
					
					checkIfRepeated();
				}
			});
			
			mon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isMon = !isMon; 
					if (isMon){
						mon.setImageResource(R.drawable.mon_active);
					} else {
						mon.setImageResource(R.drawable.mon_idle);
					}
					
					if (isSun   ||   
							isMon   || 
							isTue   || 
							isWed   || 
							isThu   || 
							isFri   ||
							isSat
							){
						
						isRepeat = true;
					} else {
						isRepeat = false;
					}
					
					checkIfRepeated();
				}
			});
			
			tue.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isTue = !isTue; 
					if (isTue){
						tue.setImageResource(R.drawable.tue_active);
					} else {
						tue.setImageResource(R.drawable.tue_idle);
					}
					
					if (isSun   ||   
							isMon   || 
							isTue   || 
							isWed   || 
							isThu   || 
							isFri   ||
							isSat
							){
						
						isRepeat = true;
					} else {
						isRepeat = false;
					}
					
					checkIfRepeated();
				}
			});
			
			wed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isWed = !isWed; 
					if (isWed){
						wed.setImageResource(R.drawable.wed_active);
					} else {
						wed.setImageResource(R.drawable.wed_idle);
					}
					
					if (isSun   ||   
							isMon   || 
							isTue   || 
							isWed   || 
							isThu   || 
							isFri   ||
							isSat
							){
						
						isRepeat = true;
					} else {
						isRepeat = false;
					}
					
					checkIfRepeated();
				}
			});
			
			thu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isThu = !isThu; 
					if (isThu){
						thu.setImageResource(R.drawable.thu_active);
					} else {
						thu.setImageResource(R.drawable.thu_idle);
					}
					
					if (isSun   ||   
							isMon   || 
							isTue   || 
							isWed   || 
							isThu   || 
							isFri   ||
							isSat
							){
						
						isRepeat = true;
					} else {
						isRepeat = false;
					}
					
					checkIfRepeated();
				}
			});
			
			fri.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isFri = !isFri; 
					if (isFri){
						fri.setImageResource(R.drawable.fri_active);
					} else {
						fri.setImageResource(R.drawable.fri_idle);
					}
					
					if (isSun   ||   
							isMon   || 
							isTue   || 
							isWed   || 
							isThu   || 
							isFri   ||
							isSat
							){
						
						isRepeat = true;
						
					} else {
						isRepeat = false;
					}
					
					checkIfRepeated();
				}
			});
			
			sat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isSat = !isSat; 
					if (isSat){
						sat.setImageResource(R.drawable.sat_active);
					} else {
						sat.setImageResource(R.drawable.sat_idle);
					}
					
					if (isSun   ||   
							isMon   || 
							isTue   || 
							isWed   || 
							isThu   || 
							isFri   ||
							isSat
							){
						
						isRepeat = true;
					} else {
						isRepeat = false;
					}
					
					checkIfRepeated();
				}
			});

		// The overlap check runs before any validation, so it runs even when the form is rejected.
		// In edit mode the deal's own id (seller_item_detail_id, default 0) is passed to the
		// update variant of the check.
		preview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean overlapped;
				if (!preferences.getBoolean("deal_edit_mode", false)){
					overlapped = looclApiConnection.checkIfDealIsOverlapped(startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
					} else {
						overlapped = looclApiConnection.checkIfDealIsOverlappedForUpdating(String.valueOf(preferences.getInt("seller_item_detail_id", 0)), startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
					}
				// The conditions are checked in order and the first failure shows a toast. Nothing
				// is saved and no screen opens unless all of them pass.
				if (item_name.getText().toString().equals("")){
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Please assign the item name.", Toast.LENGTH_SHORT).show();
				} else if (item_usual_value.getText().toString().equals("")){
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Please assign the original price.", Toast.LENGTH_SHORT).show();
				} else if (must_be_purchased_value.getText().toString().equals("")){
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Please assign the discount price.", Toast.LENGTH_SHORT).show();
				} else if (
						start_date_value.getText().toString().equals("") ||
						start_time_value.getText().toString().equals("") ||
						stop_time_value.getText().toString().equals("")
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Please fill in all the scheduling fields.", Toast.LENGTH_SHORT).show();
				} else if (
						!(isSun   ||   
						isMon   || 
						isTue   || 
						isWed   || 
						isThu   || 
						isFri   ||
						isSat) && isRepeat
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Please choose at least one day to apply the deal.", Toast.LENGTH_SHORT).show();
				} else if (
						!(startTimeCalendar.get(Calendar.HOUR_OF_DAY) <= endTimeCalendar.get(Calendar.HOUR_OF_DAY) && (startTimeCalendar.get(Calendar.HOUR_OF_DAY) != endTimeCalendar.get(Calendar.HOUR_OF_DAY) || startTimeCalendar.get(Calendar.MINUTE) < endTimeCalendar.get(Calendar.MINUTE)))
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Deal start time shouldn't be later than end time. Please adjust it.", Toast.LENGTH_SHORT).show();
				} else if (
						(startTimeCalendar.get(Calendar.HOUR_OF_DAY)*60*60 + startTimeCalendar.get(Calendar.MINUTE)*60 + startTimeCalendar.get(Calendar.SECOND) + 60*60 > endTimeCalendar.get(Calendar.HOUR_OF_DAY)*60*60 + endTimeCalendar.get(Calendar.MINUTE)*60 + endTimeCalendar.get(Calendar.SECOND))
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Deal end time should more than one hour later than start time. Please adjust it.", Toast.LENGTH_SHORT).show();
				} else if (
						!looclApiConnection.CheckIfItIsDouble(item_usual_value.getText().toString())
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Original price field got invalid value.", Toast.LENGTH_SHORT).show();
				} else if (
						isDollars &&
						(
								!looclApiConnection.CheckIfItIsDouble(must_be_purchased_value.getText().toString()) ||
								(
									looclApiConnection.CheckIfItIsDouble(must_be_purchased_value.getText().toString()) &&
									(
										Double.valueOf(must_be_purchased_value.getText().toString()) < 1 
										||
										Double.valueOf(must_be_purchased_value.getText().toString())/Double.valueOf(item_usual_value.getText().toString()) < 0.2
									)
								)
						)
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
				} else if (
						!isDollars &&
						(
								!looclApiConnection.CheckIfItIsInt(must_be_purchased_value.getText().toString()) ||
								(
									looclApiConnection.CheckIfItIsInt(must_be_purchased_value.getText().toString()) &&
									Integer.valueOf(must_be_purchased_value.getText().toString()) < 20 
								)
						)
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
				} else if (
						looclApiConnection.CheckIfItIsInt(must_be_purchased_value.getText().toString()) &&
						Integer.valueOf(must_be_purchased_value.getText().toString()) > 100 && !isDollars
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Discount price should be smaller than 100%.", Toast.LENGTH_SHORT).show();
				}  else if (
						looclApiConnection.CheckIfItIsDouble(must_be_purchased_value.getText().toString()) &&
						looclApiConnection.CheckIfItIsDouble(item_usual_value.getText().toString()) &&
						Double.valueOf(item_usual_value.getText().toString()) < Double.valueOf(must_be_purchased_value.getText().toString()) && isDollars
						) {
					Toast.makeText(LooclSellerDiscountASingleItemActivity.this, "Discount price should be smaller than original price.", Toast.LENGTH_SHORT).show();
				} else {
					// Every form value is written before the overlap branch. The "No" answer
					// therefore leaves these committed values in place, and the unscheduled path
					// then overwrites only the repeat, day, time and date-string keys.
					editor.putString("seller_create_new_deal_name", item_name.getText().toString());
					editor.putString("seller_create_new_deal_original_price", item_usual_value.getText().toString());
					editor.putString("seller_create_new_deal_discount_price", must_be_purchased_value.getText().toString());
					editor.putBoolean("seller_create_new_deal_unit", isDollars);
					editor.putBoolean("seller_create_new_deal_limit", isLimit);
					editor.putBoolean("seller_create_new_deal_repeat", isRepeat);
					editor.putBoolean("seller_create_new_deal_sun", isSun);
					editor.putBoolean("seller_create_new_deal_mon", isMon);
					editor.putBoolean("seller_create_new_deal_tue", isTue);
					editor.putBoolean("seller_create_new_deal_wed", isWed);
					editor.putBoolean("seller_create_new_deal_thu", isThu);
					editor.putBoolean("seller_create_new_deal_fri", isFri);
					editor.putBoolean("seller_create_new_deal_sat", isSat);
					
					// Stored as whole seconds. The edit-mode load multiplies by 1000 to restore
					// milliseconds.
					editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis()/1000);
					editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis()/1000);
					
					editor.putString("seller_create_new_deal_start_date_string", startDateString);
					editor.putString("seller_create_new_deal_start_time_string", startTimeString);
					editor.putString("seller_create_new_deal_end_time_string", endTimeString);
					
					editor.putString("seller_create_new_deal_description", other_des.getText().toString());
					
					editor.commit();
					
					// isShown stops a second dialog from opening while one is up. "No" and "Yes"
					// both reset it, so every later overlapping preview asks again.
					if (overlapped == true) {
						if (isShown == false) {
							isShown = true;
							
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(LooclSellerDiscountASingleItemActivity.this);
				 
				            // Setting Dialog Title
				            alertDialog.setCancelable(false);
				            alertDialog.setTitle("Message");
				 
				            // Setting Dialog Message
				            alertDialog.setMessage("This deal conflicts with another deal. Would you like to create this deal as an unscheduled deal? You can adjust its schedule from the Deals List screen.");
				 
				            // Setting "No" Button
				            alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                  dialog.dismiss();
				                  isShown = false;
				                }
				            });
				 
				            // Setting "Yes" Button
				            alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	dialog.dismiss();
				                	isShown = false;
									isRepeat = false;
									checkIfRepeated();
					            	
					            	
					            	editor.putBoolean("seller_create_new_deal_repeat", isRepeat);
									editor.putBoolean("seller_create_new_deal_sun", isSun);
									editor.putBoolean("seller_create_new_deal_mon", isMon);
									editor.putBoolean("seller_create_new_deal_tue", isTue);
									editor.putBoolean("seller_create_new_deal_wed", isWed);
									editor.putBoolean("seller_create_new_deal_thu", isThu);
									editor.putBoolean("seller_create_new_deal_fri", isFri);
									editor.putBoolean("seller_create_new_deal_sat", isSat);

									
					            	// Subtracts exactly 24*60*60 seconds from each moment, so a
					            	// start of Tue 10:00 becomes Mon 10:00. The /1000 then *1000
					            	// drops any milliseconds.
					            	startTimeCalendar.setTimeInMillis((startTimeCalendar.getTimeInMillis()/1000 - 24*60*60)*1000);
					            	endTimeCalendar.setTimeInMillis((endTimeCalendar.getTimeInMillis()/1000 - 24*60*60)*1000);
					            	
					        		SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);						
					        		start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
					        		startDateString = sdfDate.format(startTimeCalendar.getTime());
					        		
									editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis()/1000);
									editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis()/1000);
									editor.putString("seller_create_new_deal_start_date_string", startDateString);
									editor.commit();
				            		
									Intent i = new Intent(LooclSellerDiscountASingleItemActivity.this, LooclSellerPreviewActivity.class);
									startActivity(i);
				                }
				            });
				 
				            alertDialog.show();
						} else {
							isRepeat = false;
							checkIfRepeated();
			            	
			            	
			            	editor.putBoolean("seller_create_new_deal_repeat", isRepeat);
							editor.putBoolean("seller_create_new_deal_sun", isSun);
							editor.putBoolean("seller_create_new_deal_mon", isMon);
							editor.putBoolean("seller_create_new_deal_tue", isTue);
							editor.putBoolean("seller_create_new_deal_wed", isWed);
							editor.putBoolean("seller_create_new_deal_thu", isThu);
							editor.putBoolean("seller_create_new_deal_fri", isFri);
							editor.putBoolean("seller_create_new_deal_sat", isSat);
							
							
	            			startTimeCalendar.setTimeInMillis((startTimeCalendar.getTimeInMillis()/1000 - 24*60*60)*1000);
	            			endTimeCalendar.setTimeInMillis((endTimeCalendar.getTimeInMillis()/1000 - 24*60*60)*1000);
	            			
	        				SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);						
	        				start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
	        				startDateString = sdfDate.format(startTimeCalendar.getTime());
	        				
	        				editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis()/1000);
	        				editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis()/1000);
							editor.putString("seller_create_new_deal_start_date_string", startDateString);
	        				editor.commit();
	        				
							Intent i = new Intent(LooclSellerDiscountASingleItemActivity.this, LooclSellerPreviewActivity.class);
							startActivity(i);
						}
					} else {
						Intent i = new Intent(LooclSellerDiscountASingleItemActivity.this, LooclSellerPreviewActivity.class);
						startActivity(i);
					}
				}
			}
		});
		
		// Both tap and focus open dialog id 0. Activity.showDialog builds each id once through
		// onCreateDialog and shows that same dialog on later calls.
		start_date_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(0);
			}
		});
		
		start_date_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1){
					showDialog(0);
				}
			}
		});	
		
		// modifyStartTime runs before the dialog opens. isStartTime routes the shared time
		// listener to the start calendar. The focus handler also sets the flag when focus is lost.
		start_time_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				modifyStartTime();
				isStartTime = true;
				showDialog(1);
			}
		});
		
		start_time_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				modifyStartTime();
				isStartTime = true;
				if (arg1){
					showDialog(1);
				}
			}
		});	
		
		// Same as the start field, but isStartTime is false, so the picked time goes into
		// endTimeCalendar.
		stop_time_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				modifyStartTime();
				isStartTime = false;
				showDialog(2);
			}
		});
		
		stop_time_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				modifyStartTime();
				isStartTime = false;
				if (arg1){
					showDialog(2);
				}
			}
		});
		
		// In edit mode the content fields are greyed and masked, because only scheduling may
		// change. Their values and flags are reloaded from the keys that preview saved.
		if (preferences.getBoolean("deal_edit_mode", false)){
			dollar_bg.setBackgroundColor(Color.LTGRAY);
			item_name.setBackgroundColor(Color.LTGRAY);
			item_usual_value.setBackgroundColor(Color.LTGRAY);
			must_be_purchased_value.setBackgroundColor(Color.LTGRAY);
			other_des.setBackgroundColor(Color.LTGRAY);
			
			mask.setVisibility(View.VISIBLE);
			mask2.setVisibility(View.VISIBLE);
			
			item_name.setText(preferences.getString("seller_create_new_deal_name", ""));
			item_usual_value.setText(preferences.getString("seller_create_new_deal_original_price", ""));
			must_be_purchased_value.setText(preferences.getString("seller_create_new_deal_discount_price", ""));
			
    		// A missing key reads as false here, so a deal saved without a unit flag reloads in
    		// percent mode.
    		isDollars = preferences.getBoolean("seller_create_new_deal_unit", false);
    		isLimit = preferences.getBoolean("seller_create_new_deal_limit", false);
    		
    		isRepeat = preferences.getBoolean("seller_create_new_deal_repeat", false);
    		
    		isSun = preferences.getBoolean("seller_create_new_deal_sun", false);
    		isMon = preferences.getBoolean("seller_create_new_deal_mon", false);
    		isTue = preferences.getBoolean("seller_create_new_deal_tue", false);
    		isWed = preferences.getBoolean("seller_create_new_deal_wed", false);
    		isThu = preferences.getBoolean("seller_create_new_deal_thu", false);
    		isFri = preferences.getBoolean("seller_create_new_deal_fri", false);
    		isSat = preferences.getBoolean("seller_create_new_deal_sat", false);
    		
			// The saved value is in seconds. A missing key gives 0, which becomes the epoch before
			// the date handling below.
			startTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_start_time", 0)*1000);
			// An unscheduled deal keeps its saved time of day but takes today's date. The end time
			// keeps its time of day and takes the same date once it is loaded.
			if (preferences.getBoolean("seller_item_detail_isScheduled", false) == false){
				Calendar cu = Calendar.getInstance();
				startTimeCalendar.set(Calendar.YEAR, cu.get(Calendar.YEAR));
				startTimeCalendar.set(Calendar.MONTH, cu.get(Calendar.MONTH));
				startTimeCalendar.set(Calendar.DATE, cu.get(Calendar.DATE)	);
			}
			endTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0)*1000);
			if (preferences.getBoolean("seller_item_detail_isScheduled", false) == false){
				// Puts the end on the start's date while keeping the end's own time of day.
				endTimeCalendar.set(startTimeCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DATE));
			}
			
			if (isDollars){
				must_be_purchased_value.setHint("00.00");
				
				dollar.setImageResource(R.drawable.icon_tick_round_active);
				percent.setImageResource(R.drawable.icon_tick_round_idle);
			} else {
				must_be_purchased_value.setHint("00%");
				
				dollar.setImageResource(R.drawable.icon_tick_round_idle);
				percent.setImageResource(R.drawable.icon_tick_round_active);
			}
			
			if (isLimit){
				limit_yes.setImageResource(R.drawable.icon_tick_round_active);
				limit_no.setImageResource(R.drawable.icon_tick_round_idle);
			} else {
				limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
				limit_no.setImageResource(R.drawable.icon_tick_round_active);
			}
			
			other_des.setText(preferences.getString("seller_create_new_deal_description", ""));
			
			// Runs after the flags load. A saved repeat with no days selects all seven, and a
			// saved non-repeat clears the days. It then recomputes the date through
			// modifyStartTime.
			checkIfRepeated();
		}
		
		// Syncs the seven day icons with the flags, which may have been loaded from preferences or
		// changed by checkIfRepeated above.
		if (isSun){
			sun.setImageResource(R.drawable.sun_active);
		} else {
			sun.setImageResource(R.drawable.sun_idle);
		}
		
		if (isMon){
			mon.setImageResource(R.drawable.mon_active);
		} else {
			mon.setImageResource(R.drawable.mon_idle);
		}
		 
		if (isTue){
			tue.setImageResource(R.drawable.tue_active);
		} else {
			tue.setImageResource(R.drawable.tue_idle);
		}
		 
		if (isWed){
			wed.setImageResource(R.drawable.wed_active);
		} else {
			wed.setImageResource(R.drawable.wed_idle);
		}
		
		if (isThu){
			thu.setImageResource(R.drawable.thu_active);
		} else {
			thu.setImageResource(R.drawable.thu_idle);
		}
		 
		if (isFri){
			fri.setImageResource(R.drawable.fri_active);
		} else {
			fri.setImageResource(R.drawable.fri_idle);
		}
		 
		if (isSat){
			sat.setImageResource(R.drawable.sat_active);
		} else {
			sat.setImageResource(R.drawable.sat_idle);
		}
		
		// The displayed fields and the saved string copies both come from the calendars, so they
		// start out consistent. The time format uses the default locale.
		SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);						
		start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
		startDateString = sdfDate.format(startTimeCalendar.getTime());
		
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("HH:mm");						
		start_time_value.setText(sdfDate2.format(startTimeCalendar.getTime()));
		startTimeString = sdfDate2.format(startTimeCalendar.getTime());
		stop_time_value.setText(sdfDate2.format(endTimeCalendar.getTime()));
		endTimeString = sdfDate2.format(endTimeCalendar.getTime());
		
    	System.gc();
    }
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @SuppressLint("SimpleDateFormat")
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    		Calendar cal2 = Calendar.getInstance();
        	if (localCalendar == null || (cal2.getTimeInMillis() - localCalendar.getTimeInMillis()) > 1000){
        		SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);
        		
        		startTimeCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                startTimeCalendar.set(Calendar.MONTH, monthOfYear);
                startTimeCalendar.set(Calendar.YEAR, year);
       
                endTimeCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                endTimeCalendar.set(Calendar.MONTH, monthOfYear);
                endTimeCalendar.set(Calendar.YEAR, year);
                
                start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
                startDateString = sdfDate.format(startTimeCalendar.getTime());
        		localCalendar = Calendar.getInstance();
        	}
        }
    };
    
    
    
    @SuppressLint("SimpleDateFormat")
	private OnTimeSetListener myTimeSetListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		Calendar cal2 = Calendar.getInstance();
        	if (localCalendar == null || (cal2.getTimeInMillis() - localCalendar.getTimeInMillis()) > 1000){
            	SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");

				if (isStartTime){
					startTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					startTimeCalendar.set(Calendar.MINUTE, minute);
					startTimeCalendar.set(Calendar.SECOND, 00);
					startTimeCalendar.set(Calendar.MILLISECOND, 00);
					
					start_time_value.setText(sdfDate.format(startTimeCalendar.getTime()));
					startTimeString = sdfDate.format(startTimeCalendar.getTime());
				} else {
					endTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					endTimeCalendar.set(Calendar.MINUTE, minute);
					endTimeCalendar.set(Calendar.SECOND, 00);
					endTimeCalendar.set(Calendar.MILLISECOND, 00);
					
					stop_time_value.setText(sdfDate.format(endTimeCalendar.getTime()));		
					endTimeString = sdfDate.format(endTimeCalendar.getTime());
				}
				localCalendar = Calendar.getInstance();
        	}
		}
    };
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
        case 0:
            return new DatePickerDialog(this,
                        myDateSetListener,
                        startTimeCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DAY_OF_MONTH));
        case 1:
            return new CustomTimePickerDialog(this, myTimeSetListener, 
				startTimeCalendar.get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.MINUTE), 
				true);
        case 2:
            return new CustomTimePickerDialog(this, myTimeSetListener, 
				endTimeCalendar.get(Calendar.HOUR_OF_DAY), endTimeCalendar.get(Calendar.MINUTE), 
				true);
        }
    	return null;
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
    
    /**
     * Keeps the switch icon, the seven day flags and their icons consistent with isRepeat, and
     * then lets modifyStartTime pick the date.
     */
    void checkIfRepeated(){
		if (isRepeat){
			repeat_switch.setImageResource(R.drawable.switch_on);
	
		} else {
			repeat_switch.setImageResource(R.drawable.switch_off);
			
			isSun = false;
			isMon = false;
			isTue = false;
			isWed = false;
			isThu = false;
			isFri = false;
			isSat = false;
			
			sun.setImageResource(R.drawable.sun_idle);
			mon.setImageResource(R.drawable.mon_idle);
			tue.setImageResource(R.drawable.tue_idle);
			wed.setImageResource(R.drawable.wed_idle);
			thu.setImageResource(R.drawable.thu_idle);
			fri.setImageResource(R.drawable.fri_idle);
			sat.setImageResource(R.drawable.sat_idle);
		}
		
		// Reached only when repeat is on with no day selected, as after turning the switch on.
		// Every day becomes selected, so modifyStartTime then yields today.
		if (isRepeat && 
				!(isSun   ||   
				isMon   || 
				isTue   || 
				isWed   || 
				isThu   || 
				isFri   ||
				isSat)) {
			isSun = true;
			isMon = true;
			isTue = true;
			isWed = true;
			isThu = true;
			isFri = true;
			isSat = true;
			
			sun.setImageResource(R.drawable.sun_active);
			mon.setImageResource(R.drawable.mon_active);
			tue.setImageResource(R.drawable.tue_active);
			wed.setImageResource(R.drawable.wed_active);
			thu.setImageResource(R.drawable.thu_active);
			fri.setImageResource(R.drawable.fri_active);
			sat.setImageResource(R.drawable.sat_active);
		}
		
		// Runs last so the date is computed from the final set of day flags.
		modifyStartTime();
    }
    
    /**
     * When the deal repeats, this sets start and end to today's date, keeping their own time of
     * day, then moves both forward to the nearest selected weekday and updates the start date
     * field and startDateString. With isRepeat false it does nothing, so the chosen calendar date
     * is kept.
     */
    void modifyStartTime(){
    	if (isRepeat){
    		Calendar current = Calendar.getInstance();
    	 	current.set(Calendar.HOUR_OF_DAY, startTimeCalendar.get(Calendar.HOUR_OF_DAY));
    	 	current.set(Calendar.MINUTE, startTimeCalendar.get(Calendar.MINUTE));
    	 	current.set(Calendar.SECOND, startTimeCalendar.get(Calendar.SECOND));
    	 	current.set(Calendar.MILLISECOND, startTimeCalendar.get(Calendar.MILLISECOND));
    	 	Calendar currentEnd = Calendar.getInstance();
    	 	currentEnd.set(Calendar.HOUR_OF_DAY, endTimeCalendar.get(Calendar.HOUR_OF_DAY));
    	 	currentEnd.set(Calendar.MINUTE, endTimeCalendar.get(Calendar.MINUTE));
    	 	currentEnd.set(Calendar.SECOND, endTimeCalendar.get(Calendar.SECOND));
    	 	currentEnd.set(Calendar.MILLISECOND, endTimeCalendar.get(Calendar.MILLISECOND));
    	 	// Number of days to add to today. It stays 0 when no day is selected, leaving today's
    	 	// date.
    	 	int dis = 0;
    	 	
			// Each branch lists the days from farthest to nearest, so the last matching assignment
			// gives the smallest forward distance. For example, on a Wednesday with Mon and Fri
			// selected, isMon sets 5 and then isFri sets 2, giving Friday. A selected today gives
			// 0 even if the start time has already passed.
			if (current.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
				
		    	if (isSat) {dis = 6;};
		    	if (isFri) {dis = 5;};
		    	if (isThu) {dis = 4;};
		    	if (isWed) {dis = 3;};
		    	if (isTue) {dis = 2;};
		    	if (isMon) {dis = 1;};
		    	if (isSun) {dis = 0;};
		    	
			} else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
				
		    	if (isSun) {dis = 6;};
		    	if (isSat) {dis = 5;};
		    	if (isFri) {dis = 4;};
		    	if (isThu) {dis = 3;};
		    	if (isWed) {dis = 2;};
		    	if (isTue) {dis = 1;};
		    	if (isMon) {dis = 0;};
		    	
			} else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
				
		    	if (isMon) {dis = 6;};
		    	if (isSun) {dis = 5;};
		    	if (isSat) {dis = 4;};
		    	if (isFri) {dis = 3;};
		    	if (isThu) {dis = 2;};
		    	if (isWed) {dis = 1;};
		    	if (isTue) {dis = 0;};
		    	
			} else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
				
		    	if (isTue) {dis = 6;};
		    	if (isMon) {dis = 5;};
		    	if (isSun) {dis = 4;};
		    	if (isSat) {dis = 3;};
		    	if (isFri) {dis = 2;};
		    	if (isThu) {dis = 1;};
		    	if (isWed) {dis = 0;};			
		    	
			} else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
				
				if (isWed) {dis = 6;};
				if (isTue) {dis = 5;};
				if (isMon) {dis = 4;};
				if (isSun) {dis = 3;};
				if (isSat) {dis = 2;};
				if (isFri) {dis = 1;};
				if (isThu) {dis = 0;};
				
			} else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
				
				if (isThu) {dis = 6;};
				if (isWed) {dis = 5;};
				if (isTue) {dis = 4;};
				if (isMon) {dis = 3;};
				if (isSun) {dis = 2;};
				if (isSat) {dis = 1;};
				if (isFri) {dis = 0;};
				
 
			} else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
				
				if (isFri) {dis = 6;};
				if (isThu) {dis = 5;};
				if (isWed) {dis = 4;};
				if (isTue) {dis = 3;};
				if (isMon) {dis = 2;};
				if (isSun) {dis = 1;};
				if (isSat) {dis = 0;};
				
			}
			
			// Adds whole calendar days on top of the time of day copied above, so the time of day
			// holds across a daylight-saving change.
			current.add(Calendar.DATE, dis);
			currentEnd.add(Calendar.DATE, dis);
			// Only the calendars' values are replaced. Both keep the time of day copied at the
			// top, and the start and end land on the same date.
			startTimeCalendar.setTimeInMillis(current.getTimeInMillis());
			endTimeCalendar.setTimeInMillis(currentEnd.getTimeInMillis());
			
    		// Only the date field and its string change here, because the time fields already show
    		// the unchanged times.
    		SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);						
    		start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
    		startDateString = sdfDate.format(startTimeCalendar.getTime());
    	}
    }
}
