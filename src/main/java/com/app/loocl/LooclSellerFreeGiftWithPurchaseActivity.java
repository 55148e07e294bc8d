/*
 * Screen for entering a free-gift-with-purchase deal: a gift item and its usual price, an item
 * that must be bought and its price, a description, a limit choice, a start date, start and end
 * times, and an optional weekly repeat on chosen weekdays. onCreate wires every view, seeds
 * default times, and in edit mode reloads a saved deal from the default SharedPreferences and
 * covers the content fields with masks. startTimeCalendar and endTimeCalendar hold the schedule;
 * the picker listeners, checkIfRepeated and modifyStartTime all rewrite them. Preview validates
 * the form, commits every value under seller_create_new_deal_* keys, checks for overlap through
 * LooclApiConnection and opens LooclSellerPreviewActivity. On overlap the deal can be saved as
 * non-repeating with both times moved back a day.
 */
package com.app.loocl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

public class LooclSellerFreeGiftWithPurchaseActivity extends Activity {

	/**
	 * Static, so each onCreate reassigns both for every instance; the preferences act as the store
	 * the preview step is opened after writing to.
	 */
	static SharedPreferences preferences;
	static Editor editor;
	/**
	 * Used for the overlap checks before preview and for CheckIfItIsDouble on the two price
	 * fields.
	 */
	LooclApiConnection looclApiConnection;

	/**
	 * Display fields for the schedule; their text is mirrored in startDateString, startTimeString
	 * and endTimeString.
	 */
	EditText start_date_value, start_time_value, stop_time_value;
	ImageView repeat_switch;
	ImageView sun, mon, tue, wed, thu, fri, sat;

	/**
	 * Time of the last accepted picker callback. Both the date and time listeners drop any
	 * callback within 1000 ms of it, and since they share it, a time set within a second of a date
	 * set is dropped as well.
	 */
	Calendar localCalendar = null;
	/**
	 * Full start and end instants of the deal. The date listener and modifyStartTime always give
	 * both the same calendar date, so they mostly differ only in time of day.
	 */
	Calendar startTimeCalendar = null;
	Calendar endTimeCalendar = null;

	/**
	 * Starts false to match the idle "yes" and active "no" icons set in onCreate.
	 */
	boolean isLimit = false;
	/**
	 * checkIfRepeated keeps these consistent: with isRepeat false every day flag is cleared, and
	 * turning it on with no day set selects all seven.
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
	 * Tells myTimeSetListener which calendar to write; the time fields set it just before
	 * showDialog(1) or showDialog(2).
	 */
	boolean isStartTime = true;
	EditText other_des;

	/**
	 * Set while the overlap dialog is open; read by the preview handler.
	 */
	boolean isShown = false;

	/**
	 * Formatted copies of the schedule, saved to preferences next to the second-based timestamps.
	 */
	String startDateString = "";
	String startTimeString = "";
	String endTimeString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loocl_seller_free_gift_with_purchase);
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Uses the application's default preferences, the same store the edit-mode load below
		// reads from.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
		editor = preferences.edit();

		looclApiConnection = new LooclApiConnection(getApplication());

		final EditText item_name = (EditText) findViewById(R.id.item_name);
		final EditText item_usual_value = (EditText) findViewById(R.id.item_usual_value);
		final EditText purchase_item_name = (EditText) findViewById(R.id.purchase_item_name);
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

		// The masks are hidden for a new deal and shown only in edit mode, where tapping them just
		// shows a toast.
		final View mask = findViewById(R.id.mask);
		final View mask2 = findViewById(R.id.mask2);
		mask.setVisibility(View.GONE);
		mask2.setVisibility(View.GONE);

		// Every content field, on click and on gaining focus, calls modifyStartTime, so with
		// repeat on both dates are re-snapped to the nearest selected weekday from today whenever
		// the user touches any of these fields.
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

		purchase_item_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				modifyStartTime();
			}
		});
		purchase_item_name.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					modifyStartTime();
				}
			}
		});

		must_be_purchased_value.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				modifyStartTime();
			}
		});
		must_be_purchased_value.setOnFocusChangeListener(new OnFocusChangeListener() {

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

		// Only explains that saved content is locked; the same toast is used for both masks.
		mask.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.",
						Toast.LENGTH_SHORT).show();
			}
		});

		mask2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Once a deal has been saved, only scheduling may be modified. Please create a new deal if you want to change the content of this deal.",
						Toast.LENGTH_SHORT).show();
			}
		});

		// Initial icons match isLimit false and isRepeat false.
		limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
		limit_no.setImageResource(R.drawable.icon_tick_round_active);
		repeat_switch.setImageResource(R.drawable.switch_off);

		startTimeCalendar = Calendar.getInstance();

		// Default end time depends on the current hour, on today's date. Examples: at 10:20 it
		// becomes 17:00, at 16:05 21:00, at 19:40 23:30.
		endTimeCalendar = Calendar.getInstance();
		if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 15) {
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 17);
			endTimeCalendar.set(Calendar.MINUTE, 0);
		} else if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) >= 15 && endTimeCalendar.get(Calendar.HOUR_OF_DAY) < 18) {
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 21);
			endTimeCalendar.set(Calendar.MINUTE, 0);
		} else {
			endTimeCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endTimeCalendar.set(Calendar.MINUTE, 30);
		}
		endTimeCalendar.set(Calendar.SECOND, 0);
		endTimeCalendar.set(Calendar.MILLISECOND, 0);

		// Start rounds down to the half hour on today's date: 14:12 becomes 14:00 and 14:47
		// becomes 14:30. Seconds and milliseconds are cleared below.
		if (startTimeCalendar.get(Calendar.MINUTE) >= 0 && startTimeCalendar.get(Calendar.MINUTE) < 30) {
			startTimeCalendar.set(Calendar.MINUTE, 0);
		} else {
			startTimeCalendar.set(Calendar.MINUTE, 30);
		}

		startTimeCalendar.set(Calendar.SECOND, 0);
		startTimeCalendar.set(Calendar.MILLISECOND, 0);

		// modifyStartTime runs before the flag changes; the limit choice does not affect the
		// schedule.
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

		// Flipping repeat on with no day chosen selects all seven days; flipping it off clears
		// every day. Either way checkIfRepeated re-snaps the dates.
		repeat_switch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isRepeat = !isRepeat;

				checkIfRepeated();
			}
		});

		// Each weekday toggle flips its flag and icon, then derives isRepeat from whether any day
		// is still set. Clearing the last day turns repeat off; setting the first day turns it on
		// with only that day, since checkIfRepeated fills days only when none is set. The other
		// six handlers follow the same steps.
		sun.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isSun = !isSun;
				if (isSun) {
					sun.setImageResource(R.drawable.sun_active);
				} else {
					sun.setImageResource(R.drawable.sun_idle);
				}

				if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
					isRepeat = true;
				} else {
					isRepeat = false;
				}
				checkIfRepeated();
			}
		});

		mon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isMon = !isMon;
				if (isMon) {
					mon.setImageResource(R.drawable.mon_active);
				} else {
					mon.setImageResource(R.drawable.mon_idle);
				}

				if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
					isRepeat = true;
				} else {
					isRepeat = false;
				}
				checkIfRepeated();
			}
		});

		tue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isTue = !isTue;
				if (isTue) {
					tue.setImageResource(R.drawable.tue_active);
				} else {
					tue.setImageResource(R.drawable.tue_idle);
				}

				if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
					isRepeat = true;
				} else {
					isRepeat = false;
				}
				checkIfRepeated();
			}
		});

		wed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isWed = !isWed;
				if (isWed) {
					wed.setImageResource(R.drawable.wed_active);
				} else {
					wed.setImageResource(R.drawable.wed_idle);
				}

				if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
					isRepeat = true;
				} else {
					isRepeat = false;
				}
				checkIfRepeated();
			}
		});

		thu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isThu = !isThu;
				if (isThu) {
					thu.setImageResource(R.drawable.thu_active);
				} else {
					thu.setImageResource(R.drawable.thu_idle);
				}

				if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
					isRepeat = true;
				} else {
					isRepeat = false;
				}
				checkIfRepeated();
			}
		});

		fri.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isFri = !isFri;
				if (isFri) {
					fri.setImageResource(R.drawable.fri_active);
				} else {
					fri.setImageResource(R.drawable.fri_idle);
				}

				if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
					isRepeat = true;
				} else {
					isRepeat = false;
				}
				checkIfRepeated();
			}
		});

		sat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				isSat = !isSat;
				if (isSat) {
					sat.setImageResource(R.drawable.sat_active);
				} else {
					sat.setImageResource(R.drawable.sat_idle);
				}

				if (isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
					isRepeat = true;
				} else {
					isRepeat = false;
				}
				checkIfRepeated();
			}
		});

		// The overlap check runs first, on every press, even when validation later fails.
		preview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean isOverlapped;

				// A new deal uses the plain overlap check; in edit mode the update variant also
				// gets seller_item_detail_id as a string, defaulting to 0 when absent.
				if (!preferences.getBoolean("deal_edit_mode", false)) {
					isOverlapped = looclApiConnection.checkIfDealIsOverlapped(startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
				} else {
					isOverlapped = looclApiConnection.checkIfDealIsOverlappedForUpdating(
							String.valueOf(preferences.getInt("seller_item_detail_id", 0)), startTimeCalendar, endTimeCalendar, isSun, isMon, isTue, isWed, isThu, isFri, isSat);
				}

				// check

				if (item_name.getText().toString().equals("")) {
					// Checks run in this order and only the first failing one shows a toast;
					// nothing is written to preferences until every check passes.
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Please assign the for free item name.", Toast.LENGTH_SHORT).show();
				} else if (item_usual_value.getText().toString().equals("")) {
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Please assign the usual price.", Toast.LENGTH_SHORT).show();
				} else if (purchase_item_name.getText().toString().equals("")) {
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Please assign the must be purchased item name.", Toast.LENGTH_SHORT).show();
				} else if (must_be_purchased_value.getText().toString().equals("")) {
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Please assign the must be purchased price.", Toast.LENGTH_SHORT).show();
				} else if (start_date_value.getText().toString().equals("") || start_time_value.getText().toString().equals("") || stop_time_value.getText().toString().equals("")) {
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Please fill in all the scheduling fields.", Toast.LENGTH_SHORT).show();
				} else if (!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat && isRepeat) {
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Please choose at least one day to apply the deal.", Toast.LENGTH_SHORT)
							.show();
				} else if (startTimeCalendar.get(Calendar.HOUR_OF_DAY) > endTimeCalendar.get(Calendar.HOUR_OF_DAY)
						|| startTimeCalendar.get(Calendar.HOUR_OF_DAY) == endTimeCalendar.get(Calendar.HOUR_OF_DAY) && startTimeCalendar.get(Calendar.MINUTE) >= endTimeCalendar.get(Calendar.MINUTE)) {
					// Compares only hour and minute, ignoring the date. A 22:00 start with a 01:00
					// end is rejected here.
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Deal start time shouldn't be later than end time. Please adjust it.", Toast.LENGTH_SHORT).show();
				} else if (startTimeCalendar.get(Calendar.HOUR_OF_DAY) * 3600 + startTimeCalendar.get(Calendar.MINUTE) * 60 + startTimeCalendar.get(Calendar.SECOND) + 3600 > endTimeCalendar
						.get(Calendar.HOUR_OF_DAY) * 3600 + endTimeCalendar.get(Calendar.MINUTE) * 60 + endTimeCalendar.get(Calendar.SECOND)) {
					// Start time of day in seconds plus 3600 may not exceed the end. Start 14:30
					// gives 52200 + 3600 = 55800; end 15:15 gives 54900 and is rejected, while end
					// 15:30 gives exactly 55800 and passes.
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "Deal end time should more than one hour later than start time. Please adjust it.", Toast.LENGTH_SHORT).show();
				} else if (looclApiConnection.CheckIfItIsDouble(item_usual_value.getText().toString()) && (!looclApiConnection.CheckIfItIsDouble(item_usual_value.getText().toString()) || !(Double.valueOf(item_usual_value.getText().toString()) < 1.00))) {
					// The purchase price must also pass CheckIfItIsDouble before any arithmetic on
					// it.
					if (!looclApiConnection.CheckIfItIsDouble(must_be_purchased_value.getText().toString())) {
						Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
					} else if (looclApiConnection.CheckIfItIsDouble(item_usual_value.getText().toString()) && looclApiConnection.CheckIfItIsDouble(must_be_purchased_value.getText().toString())
							&& Double.valueOf(must_be_purchased_value.getText().toString()) * 5.00 < Double.valueOf(item_usual_value.getText().toString())) {
						// Rejected when the purchase price times five is below the usual price.
						// Usual price 30 with purchase price 5 gives 25 < 30 and fails; purchase
						// price 6 gives 30 and passes.
						Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
					} else {

						// All values are saved before the overlap decision, so the later branches
						// only overwrite the repeat, day and date entries.
						editor.putString("seller_create_new_deal_name", item_name.getText().toString());
						editor.putString("seller_create_new_deal_original_price", item_usual_value.getText().toString());
						editor.putString("seller_create_new_deal_purchase_item_name", purchase_item_name.getText().toString());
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
						// Times are stored as Unix seconds, the calendar milliseconds divided by
						// 1000.
						editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis() / 1000);
						editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis() / 1000);

						editor.putString("seller_create_new_deal_start_date_string", startDateString);
						editor.putString("seller_create_new_deal_start_time_string", startTimeString);
						editor.putString("seller_create_new_deal_end_time_string", endTimeString);

						editor.putString("seller_create_new_deal_description", other_des.getText().toString());
						// commit writes synchronously, so the values are in place before any
						// dialog or startActivity below.
						editor.commit();

						// On overlap, a dialog asks whether to save as unscheduled; if isShown is
						// already set, the same conversion happens without asking.
						if (isOverlapped) {

							// isShown keeps a second dialog from opening while one is up. Both No
							// and Yes reset it, so a later press that overlaps asks again.
							if (!isShown) {

								isShown = true;

								AlertDialog.Builder alertDialog = null;

								alertDialog = new AlertDialog.Builder(LooclSellerFreeGiftWithPurchaseActivity.this);

								// Not cancelable, so the dialog closes only through one of its two
								// buttons.
								alertDialog.setCancelable(false);

								alertDialog.setTitle("Message");

								alertDialog
										.setMessage("This deal conflicts with another deal. Would you like to create this deal as an unscheduled deal? You can adjust its schedule from the Deals List screen.");

								// The positive button carries the label "No": it only closes the
								// dialog and clears isShown, leaving the committed values and
								// staying on this screen.
								alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										isShown = false;
									}
								});

								// The negative button carries the label "Yes". checkIfRepeated
								// with isRepeat false clears all day flags and modifyStartTime
								// then leaves the dates alone; the cleared flags are saved and
								// both times move back one day before the preview opens.
								alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
									@Override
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

										// Subtracts a fixed 86400 seconds. For example
										// 1,700,000,000,000 ms becomes 1,700,000,000 s, minus
										// 86,400 gives 1,699,913,600 s, times 1000 back to
										// milliseconds. Only the date text is refreshed
										// afterwards, not the time fields.
										startTimeCalendar.setTimeInMillis((startTimeCalendar.getTimeInMillis() / 1000 - (24 * 60 * 60)) * 1000);
										endTimeCalendar.setTimeInMillis((endTimeCalendar.getTimeInMillis() / 1000 - (24 * 60 * 60)) * 1000);

										// Formats like "Tue 05 Mar" in the US locale; the field
										// and startDateString are kept equal.
										SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
										start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
										startDateString = sdfDate.format(startTimeCalendar.getTime());

										editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis() / 1000);
										editor.putString("seller_create_new_deal_start_date_string", startDateString);

										editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis() / 1000);

										editor.commit();

										Intent i = new Intent(LooclSellerFreeGiftWithPurchaseActivity.this, LooclSellerPreviewActivity.class);
										startActivity(i);
									}
								});

								alertDialog.show();

							} else {

								// Same conversion as the "Yes" button, applied directly without a
								// dialog.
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

								startTimeCalendar.setTimeInMillis((startTimeCalendar.getTimeInMillis() / 1000 - (24 * 60 * 60)) * 1000);
								endTimeCalendar.setTimeInMillis((endTimeCalendar.getTimeInMillis() / 1000 - (24 * 60 * 60)) * 1000);

								SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
								start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
								startDateString = sdfDate.format(startTimeCalendar.getTime());

								editor.putLong("seller_create_new_deal_start_time", startTimeCalendar.getTimeInMillis() / 1000);
								editor.putLong("seller_create_new_deal_end_time", endTimeCalendar.getTimeInMillis() / 1000);
								editor.putString("seller_create_new_deal_start_date_string", startDateString);
								editor.commit();

								Intent i = new Intent(LooclSellerFreeGiftWithPurchaseActivity.this, LooclSellerPreviewActivity.class);
								startActivity(i);

							}
						} else {
							// No overlap: the committed values stand and the preview opens.
							Intent i = new Intent(LooclSellerFreeGiftWithPurchaseActivity.this, LooclSellerPreviewActivity.class);
							startActivity(i);
						}
					}
				} else {
					Toast.makeText(LooclSellerFreeGiftWithPurchaseActivity.this, "A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// onCreateDialog runs only on the first showDialog for each id; later calls reuse that
		// dialog, so its starting values come from the calendars as they were when it first
		// opened.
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

		// modifyStartTime runs first, then isStartTime is set before the dialog so
		// myTimeSetListener writes the start calendar.
		start_time_value.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				modifyStartTime();

				isStartTime = true;
				showDialog(1);
			}
		});
		// modifyStartTime and isStartTime run on losing focus too; only opening the dialog needs
		// focus.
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

		// Same as the start field, but isStartTime false sends the picked time to endTimeCalendar.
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

		// Edit mode greys and masks the content fields and refills the form from the values the
		// preview step committed.
		if (preferences.getBoolean("deal_edit_mode", false)) {

			item_name.setBackgroundColor(Color.LTGRAY);
			item_usual_value.setBackgroundColor(Color.LTGRAY);
			purchase_item_name.setBackgroundColor(Color.LTGRAY);
			must_be_purchased_value.setBackgroundColor(Color.LTGRAY);
			other_des.setBackgroundColor(Color.LTGRAY);

			// The masks sit over the content fields, so taps there show the toast instead.
			mask.setVisibility(View.VISIBLE);
			mask2.setVisibility(View.VISIBLE);

			item_name.setText(preferences.getString("seller_create_new_deal_name", ""));

			item_usual_value.setText(preferences.getString("seller_create_new_deal_original_price", ""));

			purchase_item_name.setText(preferences.getString("seller_create_new_deal_purchase_item_name", ""));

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

			// The stored value is in seconds, so it is multiplied back to milliseconds.
			startTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_start_time", 0) * 1000);

			// For an unscheduled deal, the start is moved onto today's date, keeping its time. The
			// end keeps its time and takes the start's date once loaded.
			if (!preferences.getBoolean("seller_item_detail_isScheduled", false)) {
				Calendar cu = Calendar.getInstance();

				startTimeCalendar.set(Calendar.YEAR, cu.get(Calendar.YEAR));
				startTimeCalendar.set(Calendar.MONTH, cu.get(Calendar.MONTH));
				startTimeCalendar.set(Calendar.DATE, cu.get(Calendar.DATE));
			}

			endTimeCalendar.setTimeInMillis(preferences.getLong("seller_create_new_deal_end_time", 0) * 1000);
			if (!preferences.getBoolean("seller_item_detail_isScheduled", false)) {
				// Sets only year, month and date, keeping the end's stored time of day.
				endTimeCalendar.set(startTimeCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DATE));
			}

			if (isLimit) {
				limit_yes.setImageResource(R.drawable.icon_tick_round_active);
				limit_no.setImageResource(R.drawable.icon_tick_round_idle);
			} else {
				limit_yes.setImageResource(R.drawable.icon_tick_round_idle);
				limit_no.setImageResource(R.drawable.icon_tick_round_active);
			}

			other_des.setText(preferences.getString("seller_create_new_deal_description", ""));

			// Applies the loaded flags to the switch and icons. With repeat on, modifyStartTime
			// moves both dates to the nearest selected weekday from today; with repeat off, every
			// day flag is cleared.
			checkIfRepeated();
		}

		// Day icons are refreshed here for both modes; for a new deal every flag is false, so all
		// show idle.
		if (isSun) {
			sun.setImageResource(R.drawable.sun_active);
		} else {
			sun.setImageResource(R.drawable.sun_idle);
		}

		if (isMon) {
			mon.setImageResource(R.drawable.mon_active);
		} else {
			mon.setImageResource(R.drawable.mon_idle);
		}

		if (isTue) {
			tue.setImageResource(R.drawable.tue_active);
		} else {
			tue.setImageResource(R.drawable.tue_idle);
		}

		if (isWed) {
			wed.setImageResource(R.drawable.wed_active);
		} else {
			wed.setImageResource(R.drawable.wed_idle);
		}

		if (isThu) {
			thu.setImageResource(R.drawable.thu_active);
		} else {
			thu.setImageResource(R.drawable.thu_idle);
		}

		if (isFri) {
			fri.setImageResource(R.drawable.fri_active);
		} else {
			fri.setImageResource(R.drawable.fri_idle);
		}

		if (isSat) {
			sat.setImageResource(R.drawable.sat_active);
		} else {
			sat.setImageResource(R.drawable.sat_idle);
		}

		// Fills the three schedule fields from the calendars and keeps the saved strings equal to
		// what is shown.
		SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);

		start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
		startDateString = sdfDate.format(startTimeCalendar.getTime());

		// No locale is given, so the default locale's digits are used for "HH:mm".
		SimpleDateFormat sdfDate2 = new SimpleDateFormat("HH:mm");

		start_time_value.setText(sdfDate2.format(startTimeCalendar.getTime()));
		startTimeString = sdfDate2.format(startTimeCalendar.getTime());

		stop_time_value.setText(sdfDate2.format(endTimeCalendar.getTime()));
		endTimeString = sdfDate2.format(endTimeCalendar.getTime());

		System.gc();
	}

	/**
	 * Id 0 edits the start date, ids 1 and 2 the start and end times through the shared
	 * myTimeSetListener; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result = null;

		switch (id) {
		case 0:
			result = new DatePickerDialog(this, myDateSetListener, startTimeCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DATE));
			break;
		case 1:
			result = new CustomTimePickerDialog(this, myTimeSetListener, startTimeCalendar.get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.MINUTE), true);
			break;
		case 2:
			result = new CustomTimePickerDialog(this, myTimeSetListener, endTimeCalendar.get(Calendar.HOUR_OF_DAY), endTimeCalendar.get(Calendar.MINUTE), true);
			break;
		default:
			break;

		}

		return result;
	}

	/**
	 * Sets the same date on both calendars and keeps their times. Nothing here re-snaps a
	 * repeating deal, so the next modifyStartTime call replaces this date.
	 */
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			Calendar cal2 = Calendar.getInstance();
			if (localCalendar != null && cal2.getTimeInMillis() - localCalendar.getTimeInMillis() <= 1000) {
				// ignore a repeated call within one second
			} else {

				SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);

				// Fields are set separately; Calendar recomputes the instant only when getTime
				// reads it.
				startTimeCalendar.set(Calendar.DATE, dayOfMonth);
				startTimeCalendar.set(Calendar.MONTH, monthOfYear);
				startTimeCalendar.set(Calendar.YEAR, year);

				endTimeCalendar.set(Calendar.DATE, dayOfMonth);
				endTimeCalendar.set(Calendar.MONTH, monthOfYear);
				endTimeCalendar.set(Calendar.YEAR, year);

				start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
				startDateString = sdfDate.format(startTimeCalendar.getTime());

				localCalendar = Calendar.getInstance();
			}
		}
	};

	/**
	 * Writes hour and minute into the calendar chosen by isStartTime and updates the matching
	 * field and string.
	 */
	private TimePickerDialog.OnTimeSetListener myTimeSetListener = new OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			Calendar cal2 = Calendar.getInstance();
			if (localCalendar != null && cal2.getTimeInMillis() - localCalendar.getTimeInMillis() <= 1000) {
				// ignore a repeated call within one second
			} else {

				SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");

				if (isStartTime) {

					startTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					startTimeCalendar.set(Calendar.MINUTE, minute);
					// Zeroing seconds and milliseconds keeps the one-hour check and the stored
					// second timestamps on whole minutes.
					startTimeCalendar.set(Calendar.SECOND, 0);
					startTimeCalendar.set(Calendar.MILLISECOND, 0);

					start_time_value.setText(sdfDate.format(startTimeCalendar.getTime()));
					startTimeString = sdfDate.format(startTimeCalendar.getTime());
				} else {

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
	 * Reports resume and pause to LooclApplication in matching pairs.
	 */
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
	 * Syncs the repeat switch and the seven day flags and icons to isRepeat, then always calls
	 * modifyStartTime.
	 */
	void checkIfRepeated() {
		if (isRepeat) {
			repeat_switch.setImageResource(R.drawable.switch_on);

			// Turning repeat on with no day chosen selects every day, so a repeating deal never
			// reaches preview with zero days from this path.
			if (!isSun && !isMon && !isTue && !isWed && !isThu && !isFri && !isSat) {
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

		} else {
			// Off clears all seven days, so the day flags mean anything only while repeat is on.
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

	// Moves the start and end dates to the nearest selected weekday, counting from today
	void modifyStartTime() {
		// Only repeating deals move. In each weekday block the assignments go from farthest to
		// nearest, so the last true flag wins and dis is the smallest distance. Example: on a
		// Wednesday with Monday and Friday set, Friday's 2 overwrites Monday's 5, so dis is 2.
		// With no day set dis stays 0.
		if (isRepeat) {

			// Both copies start from today's date and take only the time of day, so any date
			// picked earlier is replaced. If today is selected, dis is 0 even when the start time
			// has already passed today.
			Calendar currentStart = Calendar.getInstance();
			currentStart.set(Calendar.HOUR_OF_DAY, startTimeCalendar.get(Calendar.HOUR_OF_DAY));
			currentStart.set(Calendar.MINUTE, startTimeCalendar.get(Calendar.MINUTE));
			currentStart.set(Calendar.SECOND, startTimeCalendar.get(Calendar.SECOND));
			currentStart.set(Calendar.MILLISECOND, startTimeCalendar.get(Calendar.MILLISECOND));

			Calendar currentEnd = Calendar.getInstance();
			currentEnd.set(Calendar.HOUR_OF_DAY, endTimeCalendar.get(Calendar.HOUR_OF_DAY));
			currentEnd.set(Calendar.MINUTE, endTimeCalendar.get(Calendar.MINUTE));
			currentEnd.set(Calendar.SECOND, endTimeCalendar.get(Calendar.SECOND));
			currentEnd.set(Calendar.MILLISECOND, endTimeCalendar.get(Calendar.MILLISECOND));

			int dis = 0;
			// Sunday: Saturday is six days ahead, Monday one, Sunday itself zero; the other blocks
			// rotate the same way.
			if (currentStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {

				if (isSat) {
					dis = 6;
				}
				if (isFri) {
					dis = 5;
				}
				if (isThu) {
					dis = 4;
				}
				if (isWed) {
					dis = 3;
				}
				if (isTue) {
					dis = 2;
				}
				if (isMon) {
					dis = 1;
				}
				if (isSun) {
					dis = 0;
				}

			} else if (currentStart.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {

				if (isSun) {
					dis = 6;
				}
				if (isSat) {
					dis = 5;
				}
				if (isFri) {
					dis = 4;
				}
				if (isThu) {
					dis = 3;
				}
				if (isWed) {
					dis = 2;
				}
				if (isTue) {
					dis = 1;
				}
				if (isMon) {
					dis = 0;
				}

			} else if (currentStart.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {

				if (isMon) {
					dis = 6;
				}
				if (isSun) {
					dis = 5;
				}
				if (isSat) {
					dis = 4;
				}
				if (isFri) {
					dis = 3;
				}
				if (isThu) {
					dis = 2;
				}
				if (isWed) {
					dis = 1;
				}
				if (isTue) {
					dis = 0;
				}

			} else if (currentStart.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {

				if (isTue) {
					dis = 6;
				}
				if (isMon) {
					dis = 5;
				}
				if (isSun) {
					dis = 4;
				}
				if (isSat) {
					dis = 3;
				}
				if (isFri) {
					dis = 2;
				}
				if (isThu) {
					dis = 1;
				}
				if (isWed) {
					dis = 0;
				}

			} else if (currentStart.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {

				if (isWed) {
					dis = 6;
				}
				if (isTue) {
					dis = 5;
				}
				if (isMon) {
					dis = 4;
				}
				if (isSun) {
					dis = 3;
				}
				if (isSat) {
					dis = 2;
				}
				if (isFri) {
					dis = 1;
				}
				if (isThu) {
					dis = 0;
				}

			} else if (currentStart.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {

				if (isThu) {
					dis = 6;
				}
				if (isWed) {
					dis = 5;
				}
				if (isTue) {
					dis = 4;
				}
				if (isMon) {
					dis = 3;
				}
				if (isSun) {
					dis = 2;
				}
				if (isSat) {
					dis = 1;
				}
				if (isFri) {
					dis = 0;
				}

			} else if (currentStart.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {

				if (isFri) {
					dis = 6;
				}
				if (isThu) {
					dis = 5;
				}
				if (isWed) {
					dis = 4;
				}
				if (isTue) {
					dis = 3;
				}
				if (isMon) {
					dis = 2;
				}
				if (isSun) {
					dis = 1;
				}
				if (isSat) {
					dis = 0;
				}

			}

			// Both calendars advance by dis calendar days, keeping their time of day across a
			// daylight-saving change. The date field and startDateString follow the new start.
			currentStart.add(Calendar.DATE, dis);
			currentEnd.add(Calendar.DATE, dis);
			startTimeCalendar.setTimeInMillis(currentStart.getTimeInMillis());
			endTimeCalendar.setTimeInMillis(currentEnd.getTimeInMillis());

			// Refreshes the date field and startDateString; the time fields are unchanged since
			// only the date moves.
			SimpleDateFormat sdfDate = new SimpleDateFormat("EEE dd MMM", Locale.US);
			start_date_value.setText(sdfDate.format(startTimeCalendar.getTime()));
			startDateString = sdfDate.format(startTimeCalendar.getTime());
		}
	}

}
