/*
 * Collects a buy-X-get-one-free deal from a seller. The inputs are an item name, a usual price, a
 * required purchase count, a limit flag, a description and a schedule made of a date, a start
 * time, an end time and optional weekly repeat days. The schedule is held in startTimeCalendar and
 * endTimeCalendar. The date and time pickers, the weekday toggles and modifyStartTime all change
 * these two calendars in place, while the EditTexts and the three *String fields only mirror them.
 * Pressing preview validates the inputs, writes every value to the default SharedPreferences under
 * seller_create_new_deal_* keys and then starts LooclSellerPreviewActivity. When the
 * deal_edit_mode preference is set, onCreate first loads those same keys, greys the content fields
 * and shows the two mask views.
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

public class LooclSellerBuyXGet1FreeActivity extends Activity {
	/**
	 * Used for the overlap checks and for the number checks in the preview handler.
	 */
	LooclApiConnection looclApiConnection;
	/**
	 * These are static, so every instance of this activity shares one preferences handle and one
	 * editor, and each onCreate replaces both.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;
	
	ImageView repeat_switch;
	
	/**
	 * Records when the last picker callback was accepted. Both picker listeners ignore any
	 * callback that arrives within 1000 ms of it, and it stays null until the first one is
	 * accepted.
	 */
	Calendar localCalendar = null;
	/**
	 * The deal's schedule. Validation compares only their hour and minute, and preview stores each
	 * as epoch seconds. The date picker always gives both calendars the same date.
	 */
	Calendar startTimeCalendar = null, endTimeCalendar = null;
	/**
	 * Mirrors the limit_yes/limit_no pair. The default false matches limit_no being shown as
	 * active.
	 */
	boolean isLimit = false;
	/**
	 * While this is true, modifyStartTime moves the schedule to the nearest selected weekday.
	 * checkIfRepeated keeps it consistent with the seven day flags below.
	 */
	boolean isRepeat = false;
	boolean isSun = false, isMon = false, isTue = false, isWed = false, isThu = false, isFri = false, isSat = false;
	ImageView sun, mon, tue, wed, thu, fri, sat;
	
	/**
	 * Tells the shared time listener whether a picked time belongs to the start calendar or the
	 * end calendar. It is set just before showDialog(1) or showDialog(2).
	 */
	boolean isStartTime = true;
	EditText start_date_value, start_time_value, stop_time_value;
	EditText other_des;
	boolean isShown = false;
	
	/**
	 * Formatted copies of the schedule, saved next to the epoch values on preview. Each one is
	 * reassigned whenever its EditText text is set.
	 */
	String startDateString = "";
	String startTimeString = "";
	String endTimeString = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loocl_seller_buy_x_get_1_free);
        
        // The screen is fixed to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        preferences =  PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();
		looclApiConnection = new LooclApiConnection(getApplication());
        
        final EditText item_name = (EditText) findViewById(R.id.item_name);
        final EditText item_usual_value = (EditText) findViewById(R.id.item_usual_value);
        final EditText must_be_purchased_value = (EditText) findViewById(R.id.must_be_purchased_value);
        
        start_date_value = (EditText) findViewById(R.id.start_date_value);
        start_time_value = (EditText) findViewById(R.id.start_time_value);
        stop_time_value = (EditText) findViewById(R.id.stop_time_value);

        final ImageView limit_yes = (ImageView) findViewById(R.id.limit_yes);
        final ImageView limit_no = (ImageView) findViewById(R.id.limit_no);
        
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
        
        final View mask = findViewById(R.id.mask);
        final View mask2 = findViewById(R.id.mask2);
        
        // Both masks are hidden for a new deal and made visible again in the edit-mode block
        // below.
        mask.setVisibility(View.GONE);
        mask2.setVisibility(View.GONE);
        
        // Touching any content field calls modifyStartTime. With repeat on, this recomputes the
        // schedule date from today's date each time the seller moves between fields.
        item_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
			}
		});
        
        item_name.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	modifyStartTime();
                }
            }
        });
        
        item_usual_value.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
			}
		});
        
        item_usual_value.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	modifyStartTime();
                }
            }
        });
        
        must_be_purchased_value.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
			}
		});
        
        must_be_purchased_value.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	modifyStartTime();
                }
            }
        });
        
        other_des.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
			}
		});
        
        other_des.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	modifyStartTime();
                }
            }
        });

        // When the masks are visible, a tap on them only shows this notice.
        mask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.", Toast.LENGTH_SHORT).show();
			}
		});
        
        mask2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.", Toast.LENGTH_SHORT).show();
			}
		});
        
        // Sets the initial selection to limit off and repeat off. Edit mode overrides both below.
        limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
        limit_no.setImageResource(R.drawable.icon_tick_round_active);
        
        repeat_switch.setImageResource(R.drawable.switch_off);
        
        startTimeCalendar = Calendar.getInstance();
        endTimeCalendar = Calendar.getInstance();
        
        // The default end time depends on the current hour. Before 15:00 it becomes 17:00, from
        // 15:00 to 17:59 it becomes 21:00, and from 18:00 on it becomes 23:30. For example,
        // opening the screen at 16:10 gives an end of 21:00.
        if(endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 15){
        	endTimeCalendar.set(Calendar.HOUR_OF_DAY, 17);
        	endTimeCalendar.set(Calendar.MINUTE, 0);
        }
        else if(endTimeCalendar.get(Calendar.HOUR_OF_DAY) >= 15 && endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 18){
        	endTimeCalendar.set(Calendar.HOUR_OF_DAY, 21);
        	endTimeCalendar.set(Calendar.MINUTE, 0);
        }
        else{
        	endTimeCalendar.set(Calendar.HOUR_OF_DAY, 23);
        	endTimeCalendar.set(Calendar.MINUTE, 30);
        }
        endTimeCalendar.set(Calendar.SECOND, 0);
        endTimeCalendar.set(Calendar.MILLISECOND, 0);
        
        // Rounds the start down to the half hour, so 16:47 becomes 16:30 and 16:12 becomes 16:00.
        // Seconds and millis are cleared so the saved epoch seconds are exact.
        if(startTimeCalendar.get(Calendar.MINUTE) >= 0 && startTimeCalendar.get(Calendar.MINUTE) < 30){
        	startTimeCalendar.set(Calendar.MINUTE, 0);
        }
        else{
        	startTimeCalendar.set(Calendar.MINUTE, 30);
        }
        startTimeCalendar.set(Calendar.SECOND, 0);
        startTimeCalendar.set(Calendar.MILLISECOND, 0);
        
        // Each limit button also calls modifyStartTime before swapping the two tick icons.
        limit_yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
				limit_yes.setImageResource(R.drawable.icon_tick_round_active);
	            limit_no.setImageResource(R.drawable.icon_tick_round_idle);
	            isLimit = true;
			}
		});
        
        limit_no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
				limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
	            limit_no.setImageResource(R.drawable.icon_tick_round_active);
	            isLimit = false;
			}
		});
        
        // Turning the switch on with no day chosen selects all seven days inside checkIfRepeated.
        // Turning it off clears every day.
        repeat_switch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isRepeat = !isRepeat;
				checkIfRepeated();
			}
		});
        
        // Each weekday toggle flips its own flag and icon, then sets isRepeat from whether any day
        // is still on. Turning the last day off switches repeat off. Turning a day on while repeat
        // is off switches repeat on without adding the other days.
        sun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isSun = !isSun;
				if(isSun){
					sun.setImageResource(R.drawable.sun_active);
				}
				else{
					sun.setImageResource(R.drawable.sun_idle);
				}
				
				if(isSun || isMon || isTue || isWed || isThu || isFri || isSat){
					isRepeat = true;
				}
				else{
					isRepeat = false;
				}
				
				checkIfRepeated();
				
			}
		});
        
        mon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isMon = !isMon;
				if(isMon){
					mon.setImageResource(R.drawable.mon_active);
				}
				else{
					mon.setImageResource(R.drawable.mon_idle);
				}
				
				if(isSun || isMon || isTue || isWed || isThu || isFri || isSat){
					isRepeat = true;
				}
				else{
					isRepeat = false;
				}
				
				checkIfRepeated();
			}
		});
        
        tue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isTue = !isTue;
				if(isTue){
					tue.setImageResource(R.drawable.tue_active);
				}
				else{
					tue.setImageResource(R.drawable.tue_idle);
				}
				
				if(isSun || isMon || isTue || isWed || isThu || isFri || isSat){
					isRepeat = true;
				}
				else{
					isRepeat = false;
				}
				
				checkIfRepeated();
			}
		});
        
        wed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isWed = !isWed;
				if(isWed){
					wed.setImageResource(R.drawable.wed_active);
				}
				else{
					wed.setImageResource(R.drawable.wed_idle);
				}
				
				if(isSun || isMon || isTue || isWed || isThu || isFri || isSat){
					isRepeat = true;
				}
				else{
					isRepeat = false;
				}
				
				checkIfRepeated();
			}
		});
        
        thu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isThu = !isThu;
				if(isThu){
					thu.setImageResource(R.drawable.thu_active);
				}
				else{
					thu.setImageResource(R.drawable.thu_idle);
				}
				
				if(isSun || isMon || isTue || isWed || isThu || isFri || isSat){
					isRepeat = true;
				}
				else{
					isRepeat = false;
				}
				
				checkIfRepeated();
			}
		});
        
        fri.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isFri = !isFri;
				if(isFri){
					fri.setImageResource(R.drawable.fri_active);
				}
				else{
					fri.setImageResource(R.drawable.fri_idle);
				}
				
				if(isSun || isMon || isTue || isWed || isThu || isFri || isSat){
					isRepeat = true;
				}
				else{
					isRepeat = false;
				}
				
				checkIfRepeated();
			}
		});
        
        sat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isSat = !isSat;
				if(isSat){
					sat.setImageResource(R.drawable.sat_active);
				}
				else{
					sat.setImageResource(R.drawable.sat_idle);
				}
				
				if(isSun || isMon || isTue || isWed || isThu || isFri || isSat){
					isRepeat = true;
				}
				else{
					isRepeat = false;
				}
				
				checkIfRepeated();
			}
		});
        
        // Validates the form in a fixed order. The first failing check shows a toast and nothing
        // is saved.
        preview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean overlapped;
				// The overlap result is computed before any validation, using the calendars as
				// they are now. In edit mode the stored seller_item_detail_id is passed as a
				// string, which is "0" when the key is missing.
				if(!preferences.getBoolean("deal_edit_mode", false)){
					overlapped = looclApiConnection.checkIfDealIsOverlapped(startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
				}
				else{
					overlapped = looclApiConnection.checkIfDealIsOverlappedForUpdating(String.valueOf(preferences.getInt("seller_item_detail_id", 0)), startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
				}
				
				if(item_name.getText().toString().equals("")){
					Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Please assign the item name.", Toast.LENGTH_SHORT).show();
				}
				else if(item_usual_value.getText().toString().equals("")){
					Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Please assign the original price.", Toast.LENGTH_SHORT).show();
				}
				else if(must_be_purchased_value.getText().toString().equals("")){
					Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Please assign the must be bought amount.", Toast.LENGTH_SHORT).show();
				}
				else if(!start_date_value.getText().toString().equals("") && !start_time_value.getText().toString().equals("") && !stop_time_value.getText().toString().equals("")){
					// Rejects repeat being on while every day flag is off.
					if(!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat && isRepeat){
						Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Please choose at least one day to apply the deal.", Toast.LENGTH_SHORT).show();
					}
					else if((startTimeCalendar.get(Calendar.HOUR_OF_DAY) > endTimeCalendar.get(Calendar.HOUR_OF_DAY)) || (startTimeCalendar.get(Calendar.HOUR_OF_DAY) == endTimeCalendar.get(Calendar.HOUR_OF_DAY) && startTimeCalendar.get(Calendar.MINUTE) >= endTimeCalendar.get(Calendar.MINUTE))){
						Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Deal start time shouldn't be later than end time. Please adjust it.", Toast.LENGTH_SHORT).show();
					}
					else if((startTimeCalendar.get(Calendar.HOUR_OF_DAY) * 3600 + startTimeCalendar.get(Calendar.MINUTE) * 60 + startTimeCalendar.get(Calendar.SECOND) + 3600) > (endTimeCalendar.get(Calendar.HOUR_OF_DAY) * 3600 + endTimeCalendar.get(Calendar.MINUTE) * 60 + endTimeCalendar.get(Calendar.SECOND))){
						Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Deal end time should more than one hour later than start time. Please adjust it.", Toast.LENGTH_SHORT).show();
					}
					else if(!(looclApiConnection.CheckIfItIsDouble(item_usual_value.getText().toString()) && (!looclApiConnection.CheckIfItIsDouble(item_usual_value.getText().toString()) || !(Double.valueOf(item_usual_value.getText().toString()) < 1)))){
						Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
					}
					else if(!(looclApiConnection.CheckIfItIsInt(must_be_purchased_value.getText().toString()) && (!looclApiConnection.CheckIfItIsInt(must_be_purchased_value.getText().toString()) || (Integer.valueOf(must_be_purchased_value.getText().toString()) > 0 && Integer.valueOf(must_be_purchased_value.getText().toString()) <= 5)))){
						Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
					}
					else{
						// All values are written before the overlap handling. The purchase count
						// goes under the discount_price key, and edit mode reads it back from that
						// key into the same field.
						editor.putString("seller_create_new_deal_name", item_name.getText().toString());
						editor.putString("seller_create_new_deal_original_price", item_usual_value.getText().toString());
						editor.putString("seller_create_new_deal_discount_price", must_be_purchased_value.getText().toString());
						editor.putBoolean("seller_create_new_deal_limit", isLimit);
						editor.putBoolean("seller_create_new_deal_repeat", isRepeat);
						editor.putBoolean("seller_create_new_deal_sun", isSun);
						editor.putBoolean("seller_create_new_deal_mon", isMon);
						editor.putBoolean("seller_create_new_deal_tue", isTue);
						editor.putBoolean("seller_create_new_deal_wed", isWed);
						editor.putBoolean("seller_create_new_deal_thu", isThu);
						editor.putBoolean("seller_create_new_deal_fri", isFri);
						editor.putBoolean("seller_create_new_deal_sat", isSat);
						// Stored as epoch seconds, with the millis dropped by the integer
						// division.
						editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis() / 1000);
						editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis() / 1000);
						editor.putString("seller_create_new_deal_start_date_string", startDateString);
						editor.putString("seller_create_new_deal_start_time_string", startTimeString);
						editor.putString("seller_create_new_deal_end_time_string", endTimeString);
						editor.putString("seller_create_new_deal_description", other_des.getText().toString());
						// commit writes synchronously, so the values are on disk before any branch
						// below starts the preview.
						editor.commit();
						
						// Without an overlap the preview opens directly. With one, the deal can
						// instead be saved with no repeat days.
						if(overlapped){
							// isShown is set before the dialog appears and both buttons clear it,
							// so a later overlapping preview in this activity asks again.
							if(!isShown){
								isShown = true;
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(LooclSellerBuyXGet1FreeActivity.this);
								// The dialog cannot be cancelled, so only its two buttons close
								// it, and both clear isShown.
								alertDialog.setCancelable(false);
								alertDialog.setTitle("Message");
								alertDialog.setMessage("This deal conflicts with another deal. Would you like to create this deal as an unscheduled deal? You can adjust its schedule from the Deals List screen.");
								// The button labelled No only dismisses the dialog. The values
								// already committed stay as they are, and no preview starts.
								alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										isShown = false;
									}
								});
								
								// The button labelled Yes removes all repeat days, moves both
								// times back by a day, rewrites the affected keys and opens the
								// preview.
								alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										isShown = false;
										
										// With isRepeat false, checkIfRepeated clears all seven
										// flags and icons. The modifyStartTime call it makes then
										// does nothing.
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
										
										// Subtracts 86400 seconds from each calendar. For example,
										// 1,700,000,000 s becomes 1,699,913,600 s.
										startTimeCalendar.setTimeInMillis((startTimeCalendar.getTimeInMillis() / 1000 - 86400) * 1000);
										endTimeCalendar.setTimeInMillis((endTimeCalendar.getTimeInMillis() / 1000 - 86400) * 1000);
										
										// Only the date text and startDateString follow the shift.
										// The time strings stay the same because the time of day
										// is unchanged.
										SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
								        start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
								        startDateString = sdfDate.format(startTimeCalendar.getTime());
										
										editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis() / 1000);
										editor.putString("seller_create_new_deal_start_date_string", startDateString);
										editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis() / 1000);
										editor.commit();
										
										Intent i = new Intent(LooclSellerBuyXGet1FreeActivity.this, LooclSellerPreviewActivity.class);
										startActivity(i);
									}
								});
								alertDialog.show();
							}
							else{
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
								
								startTimeCalendar.setTimeInMillis((startTimeCalendar.getTimeInMillis() / 1000 - 86400) * 1000);
								endTimeCalendar.setTimeInMillis((endTimeCalendar.getTimeInMillis() / 1000 - 86400) * 1000);
								
								SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
						        start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
						        startDateString = sdfDate.format(startTimeCalendar.getTime());
								
								editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis() / 1000);
								editor.putString("seller_create_new_deal_start_date_string", startDateString);
								editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis() / 1000);
								editor.commit();
								
								Intent i = new Intent(LooclSellerBuyXGet1FreeActivity.this, LooclSellerPreviewActivity.class);
								startActivity(i);
							}
						}
						else{
							Intent i = new Intent(LooclSellerBuyXGet1FreeActivity.this, LooclSellerPreviewActivity.class);
							startActivity(i);
						}
					}
				}
				else{
					Toast.makeText(LooclSellerBuyXGet1FreeActivity.this, "Please fill in all the scheduling fields.", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        // The date field opens picker id 0, whether it is clicked or gains focus.
        start_date_value.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(0);
			}
		});
        
        start_date_value.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	showDialog(0);
                }
            }
        });
        
        // Realigns the date first, then marks the start as the target before opening picker id 1.
        start_time_value.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
				isStartTime = true;
				showDialog(1);
			}
		});
        
        // Unlike the click listener, this runs modifyStartTime and sets isStartTime when the field
        // gains focus and also when it loses focus. The dialog opens only when focus is gained.
        start_time_value.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            	modifyStartTime();
            	isStartTime = true;
                if (hasFocus) {
                	showDialog(1);
                }
            }
        });
        
        stop_time_value.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				modifyStartTime();
				isStartTime = false;
				showDialog(2);
			}
		});
        
        // Same pattern as the start field, but it targets the end calendar and picker id 2.
        stop_time_value.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            	modifyStartTime();
            	isStartTime = false;
                if (hasFocus) {
                	showDialog(2);
                }
            }
        });
        
        // Loads a saved deal from the keys that preview writes. Each missing key falls back to
        // empty, false or 0.
        if(preferences.getBoolean("deal_edit_mode", false)){
        	item_name.setBackgroundColor(Color.LTGRAY);
        	item_usual_value.setBackgroundColor(Color.LTGRAY);
        	must_be_purchased_value.setBackgroundColor(Color.LTGRAY);
        	other_des.setBackgroundColor(Color.LTGRAY);
        	mask.setVisibility(View.VISIBLE);
        	mask2.setVisibility(View.VISIBLE);
        	
        	item_name.setText(preferences.getString("seller_create_new_deal_name", ""));
        	item_usual_value.setText(preferences.getString("seller_create_new_deal_original_price", ""));
        	must_be_purchased_value.setText(preferences.getString("seller_create_new_deal_discount_price", ""));
        	isLimit = preferences.getBoolean("seller_create_new_deal_limit", false);
        	isRepeat = preferences.getBoolean("seller_create_new_deal_repeat", false);
        	isSun = preferences.getBoolean("seller_create_new_deal_sun", false);
        	isMon = preferences.getBoolean("seller_create_new_deal_mon", false);
        	isTue = preferences.getBoolean("seller_create_new_deal_tue", false);
        	isWed = preferences.getBoolean("seller_create_new_deal_wed", false);
        	isThu = preferences.getBoolean("seller_create_new_deal_thu", false);
        	isFri = preferences.getBoolean("seller_create_new_deal_fri", false);
        	isSat = preferences.getBoolean("seller_create_new_deal_sat", false);
        	
        	// Stored seconds are multiplied back into millis. A missing key gives 0, the epoch.
        	startTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_start_time", 0) * 1000);
        	
        	// An unscheduled deal gets today's date but keeps its stored time of day. The end time
        	// keeps its time of day and takes the same date once loaded.
        	if(!preferences.getBoolean("seller_item_detail_isScheduled", false)){
        		Calendar cu = Calendar.getInstance();
        		startTimeCalendar.set(Calendar.YEAR, cu.get(Calendar.YEAR));
        		startTimeCalendar.set(Calendar.MONTH, cu.get(Calendar.MONTH));
        		startTimeCalendar.set(Calendar.DAY_OF_MONTH, cu.get(Calendar.DAY_OF_MONTH));
        	}
        	
        	endTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0) * 1000);
        	if(!preferences.getBoolean("seller_item_detail_isScheduled", false)){
        		endTimeCalendar.set(startTimeCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DAY_OF_MONTH));
        	}
        	
        	// Restores the tick icons from the loaded limit flag.
        	if(isLimit){
        		limit_yes.setImageResource(R.drawable.icon_tick_round_active);
                limit_no.setImageResource(R.drawable.icon_tick_round_idle);
        	}
        	else{
        		limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
                limit_no.setImageResource(R.drawable.icon_tick_round_active);
        	}
        	
        	other_des.setText(preferences.getString("seller_create_new_deal_description", ""));
        	
        	// Reapplies the loaded repeat state. With repeat on and days stored, the days stay and
        	// the date moves to the nearest selected weekday. With repeat off, every day flag is
        	// cleared.
        	checkIfRepeated();
        }
        
        // Sets the day icons from the flags. For a new deal this makes all of them idle.
        if(isSun){
        	sun.setImageResource(R.drawable.sun_active);
		}
		else{
			sun.setImageResource(R.drawable.sun_idle);
		}
		
        if(isMon){
        	mon.setImageResource(R.drawable.mon_active);
		}
		else{
			mon.setImageResource(R.drawable.mon_idle);
		}
		
        if(isTue){
        	tue.setImageResource(R.drawable.tue_active);
		}
		else{
			tue.setImageResource(R.drawable.tue_idle);
		}
		
        if(isWed){
        	wed.setImageResource(R.drawable.wed_active);
		}
		else{
			wed.setImageResource(R.drawable.wed_idle);
		}
		
        if(isThu){
        	thu.setImageResource(R.drawable.thu_active);
		}
		else{
			thu.setImageResource(R.drawable.thu_idle);
		}
		
        if(isFri){
        	fri.setImageResource(R.drawable.fri_active);
		}
		else{
			fri.setImageResource(R.drawable.fri_idle);
		}
		
        if(isSat){
        	sat.setImageResource(R.drawable.sat_active);
		}
		else{
			sat.setImageResource(R.drawable.sat_idle);
		}
        
        // Fills the schedule fields from the calendars. The date uses US English day and month
        // abbreviations around a two-digit day, and the times use 24-hour HH:mm.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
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
	 * Copies the picked date into both calendars and keeps each calendar's time of day.
	 */
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal2 = Calendar.getInstance();
			// A callback within 1000 ms of the last accepted one, from either picker, is dropped.
			// localCalendar is restamped only when a callback is accepted.
			if(localCalendar == null || (cal2.getTimeInMillis() - localCalendar.getTimeInMillis()) > 1000){
				SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
				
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
	 * Applies a picked time to the start or the end calendar according to isStartTime, with
	 * seconds and millis zeroed.
	 */
	private TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar cal2 = Calendar.getInstance();
			if(localCalendar == null || (cal2.getTimeInMillis() - localCalendar.getTimeInMillis()) > 1000){
				SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");
				
				if(isStartTime){
					startTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					startTimeCalendar.set(Calendar.MINUTE, minute);
					startTimeCalendar.set(Calendar.SECOND, 0);
					startTimeCalendar.set(Calendar.MILLISECOND, 0);
					
					start_time_value.setText(sdfDate.format(startTimeCalendar.getTime()));
					startTimeString = sdfDate.format(startTimeCalendar.getTime());
				}
				else{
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
	 * Builds the picker for ids 0, 1 and 2 and returns null for any other id. showDialog creates
	 * each id's dialog once and reuses it afterwards, so a picker's initial values come from the
	 * calendars at its first showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0 :
			dialog = new DatePickerDialog(this, myDateSetListener, startTimeCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 1 :
			dialog = new CustomTimePickerDialog(this, myTimeSetListener, startTimeCalendar.get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.MINUTE), true);
			break;
		case 2 : 
			dialog = new CustomTimePickerDialog(this, myTimeSetListener, endTimeCalendar.get(Calendar.HOUR_OF_DAY), endTimeCalendar.get(Calendar.MINUTE), true);
			break;
		}
		return dialog;
	}
	
	/**
	 * Reports the resume to LooclApplication, and onPause below reports the pause.
	 */
	@Override 
	protected void	onResume () {
		super.onResume();
		LooclApplication.activityResumed();
		System.gc();
	}

	@Override 
    protected void	onPause () {
		super.onPause();
		LooclApplication.activityPaused();
	}
	
	/**
	 * Keeps the repeat switch and the day flags consistent and then realigns the date.
	 */
	void checkIfRepeated(){
		if(isRepeat){
			repeat_switch.setImageResource(R.drawable.switch_on);
			// Repeat on with no day chosen means every day, so all seven are selected.
			if(!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat){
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
		}
		else{
			// Repeat off always clears every day, so no days stay selected without repeat.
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
		modifyStartTime();
	}
	
	/**
	 * With repeat off this does nothing. With repeat on, it moves both calendars to the nearest
	 * selected weekday on or after today and keeps their hour, minute, second and millis.
	 */
	void modifyStartTime(){
		if(isRepeat){
			// Builds today's date with the start's time of day. currentEnd below does the same
			// with the end's time of day.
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
			
			// In each branch the days are checked from farthest to nearest, so the last true check
			// leaves the smallest offset. For example, on a Wednesday with Mon and Fri selected,
			// Mon sets 5, then Fri sets 2, so the schedule lands on Friday. With no day selected
			// the offset stays 0, which is today.
			int dis = 0;
			if(current.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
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
			else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY){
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
			else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY){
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
			else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY){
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
			else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY){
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
			else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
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
			else if(current.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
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
			
			// Both calendars shift by the same number of calendar days from today, so start and
			// end stay on one day and keep their time of day across a daylight-saving change.
			current.add(Calendar.DATE, dis);
			currentEnd.add(Calendar.DATE, dis);
			// Copies both results back into the schedule calendars. Only the date text is
			// refreshed, because the times of day are unchanged.
			startTimeCalendar.setTimeInMillis(current.getTimeInMillis());
			endTimeCalendar.setTimeInMillis(currentEnd.getTimeInMillis());
			SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
	        start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
	        startDateString = sdfDate.format(startTimeCalendar.getTime());
		}
	}
}
