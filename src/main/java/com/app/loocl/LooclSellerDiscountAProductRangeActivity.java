/*
 * Lets a seller set up a product-range discount deal: a name, a discount percentage, a limit
 * choice, weekdays to repeat on, a start date, and start and end times. Choices are held in
 * boolean fields and in two Calendars that always share one date. When preview passes validation,
 * the values are written to the default SharedPreferences under seller_create_new_deal_* keys and
 * LooclSellerPreviewActivity is started. In edit mode the same keys are read back, and masks block
 * the content fields so only scheduling can change. checkIfRepeated and modifyStartTime keep the
 * repeat switch, the day icons and the start date in step, and the picker dialogs write back into
 * the calendars.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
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

public class LooclSellerDiscountAProductRangeActivity extends Activity{
	/**
	 * Static, so every instance of this activity shares one preferences handle and editor; each
	 * onCreate assigns them again.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	LooclApiConnection looclApiConnection;
	/**
	 * Time at which a picker last applied a value. Both picker listeners share it and drop any
	 * callback that arrives within 1000 ms of it, so a date and a time set less than a second
	 * apart lose the second value.
	 */
	Calendar localCalendar = null;
	/**
	 * Start date and time of the deal. endTimeCalendar carries the same date with the end time;
	 * the date listener and modifyStartTime change the dates of both together.
	 */
	Calendar startTimeCalendar = null;
	Calendar endTimeCalendar = null;
	EditText start_date_value;
	EditText  start_time_value;
	EditText  stop_time_value;
	boolean isLimit = false;
	/**
	 * Mirrors the repeat switch. checkIfRepeated clears every day flag when this is false, and
	 * selects all seven when it is true and none were chosen.
	 */
	boolean isRepeat = false;
	/**
	 * Weekday flags, read by modifyStartTime to choose the start date, passed to the overlap
	 * checks, and stored with the deal.
	 */
	boolean isSun = false;
	boolean isMon = false;
	boolean isTue = false;
	boolean isWed = false;
	boolean isThu = false;
	boolean isFri = false;
	boolean isSat = false;
	ImageView  sun;
	ImageView  mon;
	ImageView  tue;
	ImageView  wed;
	ImageView  thu;
	ImageView  fri;
	ImageView  sat;
	EditText  other_des;
	ImageView repeat_switch;
	/**
	 * Both time dialogs share myTimeSetListener, so this flag must be set before showDialog(1) or
	 * showDialog(2) to tell the listener which calendar to update.
	 */
	boolean isStartTime = true;
	boolean isShown = false;
	/**
	 * Formatted date and times shown in the three scheduling fields and stored alongside the epoch
	 * values for the preview screen.
	 */
	String startDateString = "";
	String startTimeString = "";
	String endTimeString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loocl_seller_discount_a_product_range);
        
        //portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        // The same preference store is read in edit mode and written when preview succeeds.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();

		looclApiConnection = new LooclApiConnection(getApplication());
		
		// Declared final so the anonymous listeners below, preview included, can read them.
		final EditText  item_name = (EditText) findViewById(R.id.item_name);
		final EditText  item_usual_value = (EditText) findViewById(R.id.item_usual_value);
		start_date_value = (EditText) findViewById(R.id.start_date_value);
		start_time_value = (EditText) findViewById(R.id.start_time_value);
		stop_time_value = (EditText) findViewById(R.id.stop_time_value);
		final ImageView  limit_yes = (ImageView) findViewById(R.id.limit_yes);
		final ImageView  limit_no = (ImageView) findViewById(R.id.limit_no);
		other_des = (EditText) findViewById(R.id.other_des);
		repeat_switch = (ImageView) findViewById(R.id.repeat_switch);
		sun = (ImageView) findViewById(R.id.sun);
		mon = (ImageView) findViewById(R.id.mon);
		tue = (ImageView) findViewById(R.id.tue);
		wed = (ImageView) findViewById(R.id.wed);
		thu = (ImageView) findViewById(R.id.thu);
		fri = (ImageView) findViewById(R.id.fri);
		sat = (ImageView) findViewById(R.id.sat);
		TextView preview = (TextView) findViewById(R.id.preview);
		
		// The masks start hidden and are made visible only in edit mode. Taps on them then show a
		// toast instead of reaching the content fields underneath.
		final View  mask = findViewById(R.id.mask);
		final View  mask2 = findViewById(R.id.mask2);
		mask.setVisibility(View.GONE);
		mask2.setVisibility(View.GONE);
		
		// Tapping or focusing a content field runs modifyStartTime. While repeat is on, this moves
		// the start date to the nearest selected weekday; otherwise it does nothing.
		item_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyStartTime();
			}
		});
		
		item_name.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	modifyStartTime();
		        }
		    }
		});
		
		item_usual_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyStartTime();
			}
		});
		
		item_usual_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	modifyStartTime();
		        }
		    }
		});
		
		other_des.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyStartTime();
			}
		});
		
		other_des.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	modifyStartTime();
		        }
		    }
		});
		
		mask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.", Toast.LENGTH_SHORT).show();
			}
		});
		
		mask2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.", Toast.LENGTH_SHORT).show();
			}
		});
		
		// A new deal starts with "no limit" selected and the repeat switch off; edit mode may
		// change both further down.
		limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
		limit_no.setImageResource(R.drawable.icon_tick_round_active);
		
		repeat_switch.setImageResource(R.drawable.switch_off);
		
		//initialize the start time and end time
		startTimeCalendar = Calendar.getInstance();
		endTimeCalendar = Calendar.getInstance();
		
		//set the end date and time
		if(endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 15){
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 17);
			endTimeCalendar.set(Calendar.MINUTE, 00);
		}else if(endTimeCalendar.get(Calendar.HOUR_OF_DAY) >= 15 && 
				endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 18){
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 21);
			endTimeCalendar.set(Calendar.MINUTE, 00);
		}else{
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endTimeCalendar.set(Calendar.MINUTE, 30);
		}
		endTimeCalendar.set(Calendar.SECOND, 0);
		endTimeCalendar.set(Calendar.MILLISECOND, 0);
		
		// The start time rounds down to the half hour and keeps today's date, so 14:47 becomes
		// 14:30 and 14:12 becomes 14:00.
		if(startTimeCalendar.get(Calendar.MINUTE) >= 0 && startTimeCalendar.get(Calendar.MINUTE) < 30){
			startTimeCalendar.set(Calendar.MINUTE, 00);
		}else{
			startTimeCalendar.set(Calendar.MINUTE, 30);
		}
		startTimeCalendar.set(Calendar.SECOND, 0);
		startTimeCalendar.set(Calendar.MILLISECOND, 0);
		
		// limit_yes and limit_no work as a radio pair: each one sets both icons and isLimit.
		limit_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyStartTime();
				limit_yes.setImageResource(R.drawable.icon_tick_round_active);
				limit_no.setImageResource(R.drawable.icon_tick_round_idle);
				isLimit = true;
			}
		});
		
		limit_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyStartTime();
				limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
				limit_no.setImageResource(R.drawable.icon_tick_round_active);
				isLimit = false;
			}
		});
		
		// Flipping the switch lets checkIfRepeated either fill in all days (turning on with none
		// selected) or clear them all (turning off), and then realign the start date.
		repeat_switch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isRepeat = !isRepeat;
				checkIfRepeated();
			}
		});
		
		// Every day button follows this pattern. It flips its flag and icon, then sets isRepeat to
		// whether any day is still selected, so clearing the last day turns repeat off.
		// checkIfRepeated then redraws the switch and moves the start date.
		sun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSun = !isSun;
				if(isSun){
					sun.setImageResource(R.drawable.sun_active);
				}else{
					sun.setImageResource(R.drawable.sun_idle);
				}
				
				//set the repeat switch on/off
				if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false){
					isRepeat = false;
				}else{
					isRepeat = true;
				}
				checkIfRepeated();
			}
		});
		
		mon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isMon = !isMon;
				if(isMon){
					mon.setImageResource(R.drawable.mon_active);
				}else{
					mon.setImageResource(R.drawable.mon_idle);
				}
				
				//set the repeat switch on/off
				if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false){
					isRepeat = false;
				}else{
					isRepeat = true;
				}
				checkIfRepeated();
			}
		});
		
		tue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isTue = !isTue;
				if(isTue){
					tue.setImageResource(R.drawable.tue_active);
				}else{
					tue.setImageResource(R.drawable.tue_idle);
				}
				
				//set the repeat switch on/off
				if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false){
					isRepeat = false;
				}else{
					isRepeat = true;
				}
				checkIfRepeated();
			}
		});
		
		wed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isWed = !isWed;
				if(isWed){
					wed.setImageResource(R.drawable.wed_active);
				}else{
					wed.setImageResource(R.drawable.wed_idle);
				}
				
				//set the repeat switch on/off
				if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false){
					isRepeat = false;
				}else{
					isRepeat = true;
				}
				checkIfRepeated();
			}
		});
		
		thu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isThu = !isThu;
				if(isThu){
					thu.setImageResource(R.drawable.thu_active);
				}else{
					thu.setImageResource(R.drawable.thu_idle);
				}
				
				//set the repeat switch on/off
				if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false){
					isRepeat = false;
				}else{
					isRepeat = true;
				}
				checkIfRepeated();
			}
		});  
	    
		fri.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isFri = !isFri;
				if(isFri){
					fri.setImageResource(R.drawable.fri_active);
				}else{
					fri.setImageResource(R.drawable.fri_idle);
				}
				
				//set the repeat switch on/off
				if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false){
					isRepeat = false;
				}else{
					isRepeat = true;
				}
				checkIfRepeated();
			}
		});
		
		sat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isSat = !isSat;
				if(isSat){
					sat.setImageResource(R.drawable.sat_active);
				}else{
					sat.setImageResource(R.drawable.sat_idle);
				}
				
				//set the repeat switch on/off
				if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false){
					isRepeat = false;
				}else{
					isRepeat = true;
				}
				checkIfRepeated();
			}
		});
		
		// The overlap check runs first, on every tap and before validation, using the current
		// calendars and day flags. In edit mode it calls the updating variant and passes
		// seller_item_detail_id as a string.
		preview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean overlapped = false;
				if(!preferences.getBoolean("deal_edit_mode", false)){
					overlapped = looclApiConnection.checkIfDealIsOverlapped(startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
				}else{
					overlapped = looclApiConnection.checkIfDealIsOverlappedForUpdating(preferences.getInt("seller_item_detail_id", 0)+"", startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
				}
				// The checks run in order, and the first one that fails shows its toast and stops
				// the preview. They cover name, discount, the scheduling fields, at least one day
				// while repeating, start before end, a span of at least an hour, and the discount
				// range.
				if(item_name.getText().toString().equals("")){
					Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Please assign the product range name.", Toast.LENGTH_SHORT).show();
				}else if(item_usual_value.getText().toString().equals("")){
					Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Please assign the discount in percentage.", Toast.LENGTH_SHORT).show();
				}else if(start_date_value.getText().toString().equals("") || start_time_value.getText().toString().equals("") ||
						stop_time_value.getText().toString().equals("")){
					Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Please fill in all the scheduling fields.", Toast.LENGTH_SHORT).show();
				}else if(isSun == false &&
						isMon == false && 
						isTue == false && 
						isWed == false && 
						isThu == false && 
						isFri == false && 
						isSat == false &&
								isRepeat == true){
					Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Please choose at least one day to apply the deal.", Toast.LENGTH_SHORT).show();
				}else if((startTimeCalendar.get(Calendar.HOUR_OF_DAY) > endTimeCalendar.get(Calendar.HOUR_OF_DAY)) || (startTimeCalendar.get(Calendar.HOUR_OF_DAY) == endTimeCalendar.get(Calendar.HOUR_OF_DAY) && startTimeCalendar.get(Calendar.MINUTE) >= endTimeCalendar.get(Calendar.MINUTE))){
					Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Deal start time shouldn't be later than end time. Please adjust it.", Toast.LENGTH_SHORT).show();
				}else if(startTimeCalendar.get(Calendar.HOUR_OF_DAY)*3600 + startTimeCalendar.get(Calendar.MINUTE)*60 + startTimeCalendar.get(Calendar.SECOND) + 3600 > (endTimeCalendar.get(Calendar.HOUR_OF_DAY)*3600 + endTimeCalendar.get(Calendar.MINUTE)*60 +endTimeCalendar.get(Calendar.SECOND))){
					Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "Deal end time should more than one hour later than start time. Please adjust it.", Toast.LENGTH_SHORT).show();
				}else if(!looclApiConnection.CheckIfItIsInt(item_usual_value.getText().toString()) || (looclApiConnection.CheckIfItIsInt(item_usual_value.getText().toString()) && (Integer.valueOf(item_usual_value.getText().toString()) < 20 || Integer.valueOf(item_usual_value.getText().toString()) > 100))){
					Toast.makeText(LooclSellerDiscountAProductRangeActivity.this, "A deal must have 20% minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
				}else{
					// Values are committed before the overlap outcome is handled, so the "No" path
					// leaves these stored even though it does not navigate.
					editor.putString("seller_create_new_deal_name",item_name.getText().toString());
					editor.putString("seller_create_new_deal_original_price",item_usual_value.getText().toString());
					editor.putBoolean("seller_create_new_deal_limit",isLimit);
					editor.putBoolean("seller_create_new_deal_repeat",isRepeat);
					editor.putBoolean("seller_create_new_deal_sun",isSun);
					editor.putBoolean("seller_create_new_deal_mon",isMon);
					editor.putBoolean("seller_create_new_deal_tue",isTue);
					editor.putBoolean("seller_create_new_deal_wed",isWed);
					editor.putBoolean("seller_create_new_deal_thu",isThu);
					editor.putBoolean("seller_create_new_deal_fri",isFri);
					editor.putBoolean("seller_create_new_deal_sat",isSat);
					// Stored as whole epoch seconds. Edit mode multiplies by 1000 when reading
					// them back.
					editor.putLong("seller_create_new_deal_start_time",startTimeCalendar.getTimeInMillis()/1000);
					editor.putLong("seller_create_new_deal_end_time",endTimeCalendar.getTimeInMillis()/1000);
					editor.putString("seller_create_new_deal_start_date_string",startDateString);
					editor.putString("seller_create_new_deal_start_time_string",startTimeString);
					editor.putString("seller_create_new_deal_end_time_string",endTimeString);
					editor.putString("seller_create_new_deal_description",other_des.getText().toString());
					// commit writes synchronously, so the values are in place before the preview
					// activity starts.
					editor.commit();
					if(overlapped){
						// isShown keeps a second dialog from opening while one is up; "No" and
						// "Yes" both clear it, so a later overlapping preview asks again.
						if(!isShown){
							isShown = true;
							// The dialog cannot be cancelled, so one of its two buttons must close
							// it.
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(LooclSellerDiscountAProductRangeActivity.this);
							alertDialog.setCancelable(false);
							alertDialog.setTitle("Message");
							alertDialog.setMessage("This deal conflicts with another deal. Would you like to create this deal as an unscheduled deal? You can adjust its schedule from the Deals List screen.");
							// The positive button carries the label "No". It only closes the
							// dialog and clears isShown, and the user stays on this screen.
							alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									isShown = false;
								}
							});
							
							// "Yes" saves the deal unscheduled. With isRepeat false,
							// checkIfRepeated clears every day flag, and modifyStartTime then
							// leaves the dates alone; the cleared flags are stored again.
							alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									isShown = false;
									
									isRepeat = false;
									checkIfRepeated();
									
									editor.putBoolean("seller_create_new_deal_repeat",isRepeat);
									editor.putBoolean("seller_create_new_deal_sun",isSun);
									editor.putBoolean("seller_create_new_deal_mon",isMon);
									editor.putBoolean("seller_create_new_deal_tue",isTue);
									editor.putBoolean("seller_create_new_deal_wed",isWed);
									editor.putBoolean("seller_create_new_deal_thu",isThu);
									editor.putBoolean("seller_create_new_deal_fri",isFri);
									editor.putBoolean("seller_create_new_deal_sat",isSat);
									
									// Both calendars move back 24 hours in epoch terms. A start of
									// Friday 10:00 becomes Thursday 10:00, and the date field and
									// stored values are refreshed to match.
									startTimeCalendar.setTimeInMillis(((startTimeCalendar.getTimeInMillis()/1000) - (3600*24))*1000);
									endTimeCalendar.setTimeInMillis(((endTimeCalendar.getTimeInMillis()/1000) - (3600*24))*1000);
									SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);
									start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
									startDateString = sdfDate.format(startTimeCalendar.getTime());
									
									editor.putLong("seller_create_new_deal_start_time",startTimeCalendar.getTimeInMillis()/1000);
									editor.putLong("seller_create_new_deal_end_time",endTimeCalendar.getTimeInMillis()/1000);
									editor.putString("seller_create_new_deal_start_date_string",startDateString);
									editor.commit();
									
									// The preview starts only after the updated values are
									// committed.
									Intent i = new Intent(LooclSellerDiscountAProductRangeActivity.this,LooclSellerPreviewActivity.class);
									startActivity(i);
								}
							});
							alertDialog.show();
						}else{
							isRepeat = false;
							checkIfRepeated();
							
							editor.putBoolean("seller_create_new_deal_repeat",isRepeat);
							editor.putBoolean("seller_create_new_deal_sun",isSun);
							editor.putBoolean("seller_create_new_deal_mon",isMon);
							editor.putBoolean("seller_create_new_deal_tue",isTue);
							editor.putBoolean("seller_create_new_deal_wed",isWed);
							editor.putBoolean("seller_create_new_deal_thu",isThu);
							editor.putBoolean("seller_create_new_deal_fri",isFri);
							editor.putBoolean("seller_create_new_deal_sat",isSat);
							
							startTimeCalendar.setTimeInMillis(((startTimeCalendar.getTimeInMillis()/1000) - (3600*24))*1000);
							endTimeCalendar.setTimeInMillis(((endTimeCalendar.getTimeInMillis()/1000) - (3600*24))*1000);
							SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);
							start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
							startDateString = sdfDate.format(startTimeCalendar.getTime());
							
							editor.putLong("seller_create_new_deal_start_time",startTimeCalendar.getTimeInMillis()/1000);
							editor.putLong("seller_create_new_deal_end_time",endTimeCalendar.getTimeInMillis()/1000);
							editor.putString("seller_create_new_deal_start_date_string",startDateString);
							editor.commit();
							
							Intent i = new Intent(LooclSellerDiscountAProductRangeActivity.this,LooclSellerPreviewActivity.class);
							startActivity(i);
						}
						
						
					}else{
						// With no overlap, the values committed above go straight to the preview.
						Intent i = new Intent(LooclSellerDiscountAProductRangeActivity.this,LooclSellerPreviewActivity.class);
						startActivity(i);
					}
				}
			}
		});
		
		// showDialog calls onCreateDialog only the first time a given id is shown and reuses that
		// dialog afterwards. The picker's initial value therefore comes from the calendars as they
		// stood when the dialog was first created.
		start_date_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
		
		start_date_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	showDialog(0);
		        }
		    }
		});
		
		// modifyStartTime runs before the dialog opens, and isStartTime is set so the shared
		// listener updates startTimeCalendar.
		start_time_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyStartTime();
				isStartTime = true;
				showDialog(1);
			}
		});
		
		// isStartTime is set on both gaining and losing focus, but the dialog opens only on
		// gaining focus.
		start_time_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
				modifyStartTime();
				isStartTime = true;
		        if (hasFocus) {
		        	showDialog(1);
		        }
		    }
		});
		
		// isStartTime false makes the shared time listener write into endTimeCalendar and the stop
		// field.
		stop_time_value.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyStartTime();
				isStartTime = false;
				showDialog(2);
			}
		});
		
		stop_time_value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
				modifyStartTime();
				isStartTime = false;
		        if (hasFocus) {
		        	showDialog(2);
		        }
		    }
		});
		

		// Edit mode is taken from the deal_edit_mode flag and loads the deal from the same keys
		// that preview writes.
		if(preferences.getBoolean("deal_edit_mode", false)){
			//modify the ui 
			item_name.setBackgroundColor(Color.LTGRAY);
			item_usual_value.setBackgroundColor(Color.LTGRAY);
			other_des.setBackgroundColor(Color.LTGRAY);
			// With the masks shown, taps on the name, discount and description areas produce the
			// "only scheduling may be modified" toast.
			mask.setVisibility(View.VISIBLE);
			mask2.setVisibility(View.VISIBLE);
			
			//fill in the required information for the selected deal
			item_name.setText(preferences.getString("seller_create_new_deal_name", ""));
			item_usual_value.setText(preferences.getString("seller_create_new_deal_original_price", ""));
			isLimit = preferences.getBoolean("seller_create_new_deal_limit", false);
			isRepeat = preferences.getBoolean("seller_create_new_deal_repeat", false);
			isSun = preferences.getBoolean("seller_create_new_deal_sun", false);
			isMon = preferences.getBoolean("seller_create_new_deal_mon", false);
			isTue = preferences.getBoolean("seller_create_new_deal_tue", false);
			isWed = preferences.getBoolean("seller_create_new_deal_wed", false);
			isThu = preferences.getBoolean("seller_create_new_deal_thu", false);
			isFri = preferences.getBoolean("seller_create_new_deal_fri", false);
			isSat = preferences.getBoolean("seller_create_new_deal_sat", false);
			// Stored epoch seconds are turned back into milliseconds. A missing key defaults to 0,
			// the epoch.
			startTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_start_time",0)*1000);
			// A deal that is not scheduled keeps its stored start time of day but takes today's
			// date. The end keeps its stored time of day and takes the same date.
			if(!preferences.getBoolean("seller_item_detail_isScheduled", false)){
				Calendar cu =  Calendar.getInstance();
				startTimeCalendar.set(Calendar.YEAR, cu.get(Calendar.YEAR));
				startTimeCalendar.set(Calendar.MONTH, cu.get(Calendar.MONTH));
				startTimeCalendar.set(Calendar.DAY_OF_MONTH, cu.get(Calendar.DAY_OF_MONTH));
			}
			// The three-argument set changes only the date, so the end keeps its stored time of
			// day and takes the start's date.
			endTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time",0)*1000);
			if(!preferences.getBoolean("seller_item_detail_isScheduled", false)){
				endTimeCalendar.set(startTimeCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DAY_OF_MONTH));
			}
			if(isLimit){
				limit_yes.setImageResource(R.drawable.icon_tick_round_active);
				limit_no.setImageResource(R.drawable.icon_tick_round_idle);
			}else{
				limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
				limit_no.setImageResource(R.drawable.icon_tick_round_active);
			}
			other_des.setText(preferences.getString("seller_create_new_deal_description", ""));
			// Brings the loaded days in line with the loaded repeat flag. If repeat is off, all
			// days are cleared. If it is on, modifyStartTime moves both dates to the nearest
			// selected weekday from today.
			checkIfRepeated();
		}
		// The day icons are drawn from the flags in both modes: all idle for a new deal, the
		// loaded state in edit mode.
		if(isSun){
			sun.setImageResource(R.drawable.sun_active);
		}else{
			sun.setImageResource(R.drawable.sun_idle);
		}
		if(isMon){
			mon.setImageResource(R.drawable.mon_active);
		}else{
			mon.setImageResource(R.drawable.mon_idle);
		}
		if(isTue){
			tue.setImageResource(R.drawable.tue_active);
		}else{
			tue.setImageResource(R.drawable.tue_idle);
		}
		if(isWed){
			wed.setImageResource(R.drawable.wed_active);
		}else{
			wed.setImageResource(R.drawable.wed_idle);
		}
		if(isThu){
			thu.setImageResource(R.drawable.thu_active);
		}else{
			thu.setImageResource(R.drawable.thu_idle);
		}
		if(isFri){
			fri.setImageResource(R.drawable.fri_active);
		}else{
			fri.setImageResource(R.drawable.fri_idle);
		}
		if(isSat){
			sat.setImageResource(R.drawable.sat_active);
		}else{
			sat.setImageResource(R.drawable.sat_idle);
		}
		// The date is shown as weekday, day and month in the US locale, and the times as 24-hour
		// HH:mm in the default locale. The shown text and the stored strings come from the same
		// format calls.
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
	
	/**
	 * Ids 0, 1 and 2 give the date picker, the start-time picker and the end-time picker. Any
	 * other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;// this will be the dialog instance
		switch (id) {
		case 0:
			// creating a DatePickerDialog object
			dialog = new DatePickerDialog(this, myDateSetListener, 
					startTimeCalendar.get(Calendar.YEAR),
					startTimeCalendar.get(Calendar.MONTH),
					startTimeCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		// Both time dialogs use CustomTimePickerDialog in 24-hour mode with the shared listener.
		// Only the initial hour and minute differ.
		case 1:
			// creating a TimePickerDialog object
			dialog = new CustomTimePickerDialog(this, myTimeSetListener,
					startTimeCalendar.get(Calendar.HOUR_OF_DAY),
					startTimeCalendar.get(Calendar.MINUTE), true);
			break;
		case 2:
			// creating a TimePickerDialog object
			dialog = new CustomTimePickerDialog(this, myTimeSetListener,
					endTimeCalendar.get(Calendar.HOUR_OF_DAY),
					endTimeCalendar.get(Calendar.MINUTE), true);
			break;
		}
		return dialog;
	}
	
	// the date picker object
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar cal2 = Calendar.getInstance();
			// A callback counts only if no value was applied in the last second. localCalendar is
			// reset only when a value is applied.
			if (localCalendar == null || cal2.getTimeInMillis() - localCalendar.getTimeInMillis() > 1000) {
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

	/**
	 * Seconds and milliseconds are zeroed so the seconds-of-day comparison in preview and the
	 * stored epoch values rest on whole minutes only.
	 */
	private TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar cal2 = Calendar.getInstance();
			if (localCalendar == null || cal2.getTimeInMillis() - localCalendar.getTimeInMillis() > 1000) {
				SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");
				// isStartTime was set by the field that opened the dialog and decides which
				// calendar, field and string are updated.
				if(isStartTime){
					startTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    		startTimeCalendar.set(Calendar.MINUTE, minute);
		    		startTimeCalendar.set(Calendar.SECOND, 0);
		    		startTimeCalendar.set(Calendar.MILLISECOND, 0);
					start_time_value.setText(sdfDate.format(startTimeCalendar.getTime()));
					startTimeString = sdfDate.format(startTimeCalendar.getTime());
				}else{
					endTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					endTimeCalendar.set(Calendar.MINUTE, minute);
					endTimeCalendar.set(Calendar.SECOND, 0);
					endTimeCalendar.set(Calendar.MILLISECOND, 0);
					stop_time_value.setText(sdfDate.format(endTimeCalendar.getTime()));
					endTimeString = sdfDate.format(endTimeCalendar.getTime());
				}
				
		    	localCalendar = Calendar.getInstance();
			}
		}
	};
	
	/**
	 * Reports each resume and pause to LooclApplication; the two calls are made in pairs across
	 * the activity's lifecycle.
	 */
	@Override
    protected void onResume()
    {
        super.onResume();
        LooclApplication.activityResumed();
        System.gc();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LooclApplication.activityPaused();
    }
    
    /**
     * Syncs the day flags and icons with isRepeat, then realigns the start date. Callers set
     * isRepeat first.
     */
    void checkIfRepeated(){
    	 if(isRepeat){
			repeat_switch.setImageResource(R.drawable.switch_on);
			// Turning repeat on with no day chosen selects all seven, which gives modifyStartTime
			// a distance of 0, meaning today.
			if(isSun == false &&
					isMon == false && 
					isTue == false && 
					isWed == false && 
					isThu == false && 
					isFri == false && 
					isSat == false
					){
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
		}else{
			// Turning repeat off clears every day. Day buttons rely on this: when the last day is
			// cleared they set isRepeat false and end up here.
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
    	 // Runs last so it sees the final day flags. While repeat is off it does nothing.
    	 modifyStartTime();
    }
    
    /**
     * While repeat is on, moves start and end to today plus some days and keeps their times of
     * day. This overwrites any date picked earlier.
     */
    void modifyStartTime(){
		if(isRepeat){
	       
	        // Built from the current moment, so the result counts from today and not from the date
	        // already held in startTimeCalendar.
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
	        
	        // dis is the number of days from today to the nearest selected weekday, with today
	        // counting as 0. In each weekday block the checks run from farthest to nearest, so the
	        // last match is the nearest. For example, on Wednesday with Mon and Fri selected, Mon
	        // sets 5 and Fri then sets 2, so the deal starts on Friday. With no days selected dis
	        // stays 0.
	        int dis = 0;
	        if(current.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
	        	if(isSat){
	        		dis = 6;
	        	}
	        	if(isFri){
	        		dis = 5;
	        	}
	        	if(isThu){
	        		dis = 4;
	        	}
	        	if(isWed){
	        		dis = 3;
	        	}
	        	if(isTue){
	        		dis = 2;
	        	}
	        	if(isMon){
	        		dis = 1;
	        	}
	        	if(isSun){
	        		dis = 0;
	        	}
	        }
	        else if(current.get(Calendar.DAY_OF_WEEK)==Calendar.MONDAY){
	        	if(isSun){
	        		dis = 6;
	        	}
	        	if(isSat){
	        		dis = 5;
	        	}
	        	if(isFri){
	        		dis = 4;
	        	}
	        	if(isThu){
	        		dis = 3;
	        	}
	        	if(isWed){
	        		dis = 2;
	        	}
	        	if(isTue){
	        		dis = 1;
	        	}
	        	if(isMon){
	        		dis = 0;
	        	}
	        }
	        else if(current.get(Calendar.DAY_OF_WEEK)==Calendar.TUESDAY){
	        	if(isMon){
	        		dis = 6;
	        	}
	        	if(isSun){
	        		dis = 5;
	        	}
	        	if(isSat){
	        		dis = 4;
	        	}
	        	if(isFri){
	        		dis = 3;
	        	}
	        	if(isThu){
	        		dis = 2;
	        	}
	        	if(isWed){
	        		dis = 1;
	        	}
	        	if(isTue){
	        		dis = 0;
	        	}
	        }
	        else if(current.get(Calendar.DAY_OF_WEEK)==Calendar.WEDNESDAY){
	        	if(isTue){
	        		dis = 6;
	        	}
	        	if(isMon){
	        		dis = 5;
	        	}
	        	if(isSun){
	        		dis = 4;
	        	}
	        	if(isSat){
	        		dis = 3;
	        	}
	        	if(isFri){
	        		dis = 2;
	        	}
	        	if(isThu){
	        		dis = 1;
	        	}
	        	if(isWed){
	        		dis = 0;
	        	}
	        }
	        else if(current.get(Calendar.DAY_OF_WEEK)==Calendar.THURSDAY){
	        	if(isWed){
	        		dis = 6;
	        	}
	        	if(isTue){
	        		dis = 5;
	        	}
	        	if(isMon){
	        		dis = 4;
	        	}
	        	if(isSun){
	        		dis = 3;
	        	}
	        	if(isSat){
	        		dis = 2;
	        	}
	        	if(isFri){
	        		dis = 1;
	        	}
	        	if(isThu){
	        		dis = 0;
	        	}
	        }
	        else if(current.get(Calendar.DAY_OF_WEEK)==Calendar.FRIDAY){
	        	if(isThu){
	        		dis = 6;
	        	}
	        	if(isWed){
	        		dis = 5;
	        	}
	        	if(isTue){
	        		dis = 4;
	        	}
	        	if(isMon){
	        		dis = 3;
	        	}
	        	if(isSun){
	        		dis = 2;
	        	}
	        	if(isSat){
	        		dis = 1;
	        	}
	        	if(isFri){
	        		dis = 0;
	        	}
	        }
	        else if(current.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
	        	if(isFri){
	        		dis = 6;
	        	}
	        	if(isThu){
	        		dis = 5;
	        	}
	        	if(isWed){
	        		dis = 4;
	        	}
	        	if(isTue){
	        		dis = 3;
	        	}
	        	if(isMon){
	        		dis = 2;
	        	}
	        	if(isSun){
	        		dis = 1;
	        	}
	        	if(isSat){
	        		dis = 0;
	        	}
	        }
	        
	        // Days are added as calendar days, so the time of day holds across a daylight-saving
	        // change.
	        current.add(Calendar.DATE, dis);
	        // The end moves by the same number of days, so it stays on the start's date.
	        currentEnd.add(Calendar.DATE, dis);
	        startTimeCalendar.setTimeInMillis(current.getTimeInMillis());
	        endTimeCalendar.setTimeInMillis(currentEnd.getTimeInMillis());
	        // Only the date field needs refreshing, because the times of day are unchanged.
	        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM",Locale.US);
	        start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
	        startDateString = sdfDate.format(startTimeCalendar.getTime());
		}
    }
}
