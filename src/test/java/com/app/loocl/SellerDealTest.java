/*
 * Robolectric tests of the seller's side. Each test starts from a registered seller, builds deals
 * either straight on the server or through the app's list, create, form and preview screens, and
 * then checks list rows, preview texts, stored preferences and the deal the server returns. The
 * helpers chain in a fixed order: list opens the signed-in deal list, newDeal feeds a photo to the
 * create screen and opens the chosen form, pickDate and pickTime drive the form's dialogs, preview
 * opens the preview screen, and publish confirms it and opens the list it returns to. Times are
 * Unix seconds built from the local calendar by at, and shown formats them the way the rows print
 * them.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/** The seller's deal jobs: the list and its tabs, creating the four kinds of deal, overlap, detail, stop, delete, schedule. */
public class SellerDealTest extends LooclTestCase {
	/**
	 * Sunday first, so Calendar.DAY_OF_WEEK - 1 indexes it: Wednesday is 4, which gives index 3,
	 * R.id.wed. The server's seven-character recurring_days uses the same positions, as the
	 * asserts on indexOf('1') show.
	 */
	static final int[] DAYS = { R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat };
	String token;

	@Before
	public void seller() throws Exception {
		token = registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21).getString("access_token");
	}

	/** A deal made straight on the server: single item "$2 off $10". */
	int deal(String name, long start, long end, String days) throws Exception {
		// start and end are Unix seconds; days is a Sunday-first mask of seven characters,
		// "0000000" for a deal that does not repeat.
		return post("deals", "access_token", token, "type", "single", "name", name, "item_name", name, "original_price", "10",
				"discount_amount", "2", "discount_type", "$", "start_time", "" + start, "end_time", "" + end, "recurring_days", days).getInt("id");
	}

	JSONObject serverDeal(int id) throws Exception {
		// A deleted deal comes back with a message field instead of the deal, as the delete test
		// checks.
		return post("deals/" + id, "access_token", token);
	}

	/** Seconds of the day days from today at hour:minute. */
	static long at(int days, int hour, int minute) {
		// at(1, 9, 0) is tomorrow at 09:00:00 local time; dividing by 1000 turns milliseconds into
		// seconds.
		return day(days, hour, minute).getTimeInMillis() / 1000;
	}

	static Calendar day(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// The day is added before the hour is set, so month and year boundaries roll over
		// correctly.
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed so that two calls for the same day and time are
		// exactly equal, which the assertEquals on server times need.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	static String shown(long seconds) {
		// Same pattern as the rows print after "Scheduled for\n"; Locale.ENGLISH fixes the weekday
		// names, and seconds are turned back into milliseconds.
		return new SimpleDateFormat("EE dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(seconds * 1000);
	}

	<T extends Activity> T open(Class<T> cls, Intent i) {
		// setup takes the activity through create, start and resume; idle then drains the main
		// looper so loads and dialogs have finished.
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	LooclSellerDealMainActivity list() {
		// Same credentials the @Before step registered.
		return open(LooclSellerDealMainActivity.class, startSignedIn("sam@example.com", "secret2"));
	}

	static void click(View v) {
		v.performClick();
		// The looper is drained after every click, so a dialog or started activity is in place
		// before the next step reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int rows(Activity list) {
		// Counts the adapter's items, which include rows not laid out, whereas row uses getChildAt
		// and so only reaches views on screen.
		return ((ListView) list.findViewById(R.id.list)).getAdapter().getCount();
	}

	static View row(Activity list, int i) {
		return ((ListView) list.findViewById(R.id.list)).getChildAt(i);
	}

	/** Taps the row itself (the deal's item view) to open its detail. */
	static void openRow(View row) {
		// The name text's parent is the row's own view, so this opens the detail rather than
		// pressing one of the row's buttons.
		click((View) row.findViewById(R.id.name).getParent());
	}

	/** The list's "new deal", a photo as the camera hands it back, then the kind: the kind's form. */
	<T extends Activity> T newDeal(int kind, Class<T> form) {
		click(list(), R.id.bottom_layout);
		LooclSellerCreateNewDealActivity create = open(LooclSellerCreateNewDealActivity.class, next());
		// The camera result is delivered by calling onActivityResult directly with request code 1
		// and an 8x8 bitmap under "data"; without a photo the kind buttons stay hidden, as the
		// camera test shows.
		create.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		// kind is a button id on the create screen, and form must be the class that button opens.
		click(create, kind);
		return open(form, next());
	}

	/** The date picker set to days from today (start and end both take it). */
	static void pickDate(Activity form, int days) {
		click(form, R.id.start_date_value);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = day(days, 0, 0);
		// Calendar months are zero-based, which is what updateDate expects, so they are passed
		// through unchanged.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** A time picker (start_time_value or stop_time_value); the forms ignore a pick within a second of the last one. */
	static void pickTime(Activity form, int field, int hour, int minute) throws InterruptedException {
		Thread.sleep(1100);
		click(form, field);
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(hour, minute);
		click(t.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** Repeats weekly on tomorrow's weekday, from 09:00 (the end keeps its default, 17:00 or later). */
	static void weeklyFromTomorrowAt9(Activity form) throws InterruptedException {
		// Tapping tomorrow's weekday makes the deal repeat weekly on that day.
		click(form, DAYS[day(1, 0, 0).get(Calendar.DAY_OF_WEEK) - 1]);
		pickTime(form, R.id.start_time_value, 9, 0);
	}

	LooclSellerPreviewActivity preview(Activity form) {
		click(form, R.id.preview);
		return open(LooclSellerPreviewActivity.class, next());
	}

	/** Confirms the preview: the list it goes back to, with the new deal's id under seller_item_detail_id. */
	LooclSellerDealMainActivity publish(LooclSellerPreviewActivity preview) {
		click(preview, R.id.confirm);
		Intent back = next();
		// The preview must hand back the seller's deal list; any other target fails here before it
		// is opened.
		assertEquals(LooclSellerDealMainActivity.class.getName(), back.getComponent().getClassName());
		return open(LooclSellerDealMainActivity.class, back);
	}

	@Test
	public void listShowsScheduledAndUnscheduledDeals() throws Exception {
		// One deal tomorrow goes to the scheduled tab, the other ended yesterday and goes to the
		// unscheduled tab; each tab shows only its one row.
		deal("Soup", at(1, 10, 0), at(1, 12, 0), "0000000");
		deal("Old Soup", at(-1, 10, 0), at(-1, 12, 0), "0000000");
		LooclSellerDealMainActivity list = list();
		assertEquals(1, rows(list));
		assertEquals("Soup", text(row(list, 0), R.id.name));
		assertEquals("Scheduled for\n" + shown(at(1, 10, 0)), text(row(list, 0), R.id.time));
		// A deal that is not live has no stop button on its row.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.stop_deal).getVisibility());
		click(list, R.id.unscheduled);
		assertEquals(1, rows(list));
		assertEquals("Old Soup", text(row(list, 0), R.id.name));
		assertEquals("Schedule", text(row(list, 0), R.id.edit_schedule));
		assertEquals("Delete", text(row(list, 0), R.id.clear_schedule));
	}

	@Test
	public void createsASingleItemDeal() throws Exception {
		LooclSellerDiscountASingleItemActivity form = newDeal(R.id.discount_a_single_item, LooclSellerDiscountASingleItemActivity.class);
		pickDate(form, 1);
		pickTime(form, R.id.start_time_value, 9, 0);
		type(form, R.id.item_name, "Pizza");
		type(form, R.id.item_usual_value, "10");
		// Taking 1.5 off 10 is 15%, under the 20% floor, so the preview is refused; 2 off 10 is
		// exactly 20% and passes, leaving $8.00.
		type(form, R.id.must_be_purchased_value, "1.5");
		click(form, R.id.preview);
		assertEquals("A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.must_be_purchased_value, "2");
		LooclSellerPreviewActivity preview = preview(form);
		assertEquals("$2.00 off Pizza (was $10.00 now $8.00)", text(preview, R.id.description));
		assertEquals("20% off", text(preview, R.id.percentage));
		assertEquals("$8.00", text(preview, R.id.now_price));
		assertEquals("Sam's Shoes", text(preview, R.id.img_description));
		assertTrue(text(preview, R.id.sub_des5_text).startsWith(" - Your deal will be active from 09:00 until "));
		LooclSellerDealMainActivity list = publish(preview);
		// After publishing, the new id is kept in seller_item_detail_id and seller_all_deals holds
		// the JSON list of the seller's ids.
		int id = prefs().getInt("seller_item_detail_id", 0);
		assertEquals("[" + id + "]", prefs().getString("seller_all_deals", ""));
		JSONObject onServer = serverDeal(id);
		assertEquals("single", onServer.getString("type"));
		assertEquals("$", onServer.getString("discount_type"));
		// Tomorrow from pickDate(form, 1) and 09:00 from pickTime, as one timestamp.
		assertEquals(at(1, 9, 0), onServer.getLong("start_time"));
		assertEquals("Pizza", text(row(list, 0), R.id.name));
	}

	@Test
	public void createsAProductRangeDeal() throws Exception {
		LooclSellerDiscountAProductRangeActivity form = newDeal(R.id.discount_a_product_range, LooclSellerDiscountAProductRangeActivity.class);
		weeklyFromTomorrowAt9(form);
		type(form, R.id.item_name, "Shoes");
		// In the range form, item_usual_value carries the percent: 101 is refused with the 20%
		// message, 30 is shown as "30% off" with no price layout.
		type(form, R.id.item_usual_value, "101");
		click(form, R.id.preview);
		assertEquals("A deal must have 20% minimum discount. Please adjust the discount accordingly.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.item_usual_value, "30");
		LooclSellerPreviewActivity preview = preview(form);
		assertEquals("30% off Shoes", text(preview, R.id.description));
		assertEquals(View.GONE, preview.findViewById(R.id.price_layout).getVisibility());
		String weekday = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(day(1, 0, 0).getTime());
		assertTrue(text(preview, R.id.sub_des5_text).contains(" every " + weekday + " until cancelled."));
		LooclSellerDealMainActivity list = publish(preview);
		JSONObject onServer = serverDeal(prefs().getInt("seller_item_detail_id", 0));
		assertEquals("range", onServer.getString("type"));
		assertEquals("30", onServer.getString("discount_amount"));
		// The server's mask has its '1' at tomorrow's Sunday-first index.
		assertEquals(day(1, 0, 0).get(Calendar.DAY_OF_WEEK) - 1, onServer.getString("recurring_days").indexOf('1'));
		assertEquals("30% off Shoes", text(row(list, 0), R.id.name));
	}

	@Test
	public void createsAFreeGiftDeal() throws Exception {
		LooclSellerFreeGiftWithPurchaseActivity form = newDeal(R.id.free_gift_with_purchase, LooclSellerFreeGiftWithPurchaseActivity.class);
		pickDate(form, 1);
		pickTime(form, R.id.start_time_value, 9, 0);
		type(form, R.id.item_name, "Cap");
		type(form, R.id.item_usual_value, "12");
		type(form, R.id.purchase_item_name, "Shirt");
		// The gift is worth 12; with 3 in must_be_purchased_value the total is 15, and 12/15 =
		// 80%, as the preview shows.
		type(form, R.id.must_be_purchased_value, "2");
		click(form, R.id.preview);
		assertEquals("A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.must_be_purchased_value, "3");
		LooclSellerPreviewActivity preview = preview(form);
		assertEquals("Free Cap worth $12.00 when you buy a Shirt", text(preview, R.id.description));
		assertEquals("80% off", text(preview, R.id.percentage));
		assertEquals("was $15.00", text(preview, R.id.old_price));
		LooclSellerDealMainActivity list = publish(preview);
		JSONObject onServer = serverDeal(prefs().getInt("seller_item_detail_id", 0));
		assertEquals("freegift", onServer.getString("type"));
		assertEquals("Shirt", onServer.getString("paid_product"));
		assertEquals("3", onServer.getString("paid_product_value"));
		assertEquals("Free Cap worth $12.00 when you buy a Shirt", text(row(list, 0), R.id.name));
	}

	@Test
	public void createsABuyXGetOneFreeDeal() throws Exception {
		LooclSellerBuyXGet1FreeActivity form = newDeal(R.id.buy_x_get_1_free, LooclSellerBuyXGet1FreeActivity.class);
		weeklyFromTomorrowAt9(form);
		type(form, R.id.item_name, "Donut");
		type(form, R.id.item_usual_value, "2");
		// Buying 6 to get one free gives 1 of 7, about 14%, which is refused; buying 3 gives 1 of
		// 4 = 25%, and the now price is 3 x $2 = $6.00.
		type(form, R.id.must_be_purchased_value, "6");
		click(form, R.id.preview);
		assertEquals("A deal must have 20% and $1 minimum discount. Please adjust the discount accordingly.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.must_be_purchased_value, "3");
		LooclSellerPreviewActivity preview = preview(form);
		assertEquals("Buy 3 Donut, get one free", text(preview, R.id.description));
		assertEquals("25% off", text(preview, R.id.percentage));
		assertEquals("$6.00", text(preview, R.id.now_price));
		LooclSellerDealMainActivity list = publish(preview);
		JSONObject onServer = serverDeal(prefs().getInt("seller_item_detail_id", 0));
		assertEquals("freecopy", onServer.getString("type"));
		assertEquals("3", onServer.getString("minimum_amount"));
		assertEquals("Buy 3 Donut, get one free", text(row(list, 0), R.id.name));
	}

	@Test
	public void anOverlappingDealIsSavedUnscheduled() throws Exception {
		// An all-day deal today, so a new deal for today from 00:00 to 23:59 overlaps it.
		deal("All Day", at(0, 0, 0), at(0, 23, 59), "0000000");
		LooclSellerDiscountASingleItemActivity form = newDeal(R.id.discount_a_single_item, LooclSellerDiscountASingleItemActivity.class);
		pickTime(form, R.id.start_time_value, 0, 0);
		pickTime(form, R.id.stop_time_value, 23, 59);
		type(form, R.id.item_name, "Pizza");
		type(form, R.id.item_usual_value, "10");
		type(form, R.id.must_be_purchased_value, "2");
		click(form, R.id.preview);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This deal conflicts with another deal."));
		press(AlertDialog.BUTTON_POSITIVE); // "No"
		// After "No" no activity was started, so the form stays open.
		assertNull(next());
		click(form, R.id.preview);
		press(AlertDialog.BUTTON_NEGATIVE); // "Yes"
		LooclSellerPreviewActivity preview = open(LooclSellerPreviewActivity.class, next());
		assertTrue(text(preview, R.id.sub_des5_text).startsWith(" - Your deal is being created without a scheduled start."));
		LooclSellerDealMainActivity list = publish(preview);
		JSONObject onServer = serverDeal(prefs().getInt("seller_item_detail_id", 0));
		// The overlapping deal is saved unscheduled: its times keep their hours but move to
		// yesterday.
		assertEquals(at(-1, 0, 0), onServer.getLong("start_time"));
		assertEquals(at(-1, 23, 59), onServer.getLong("end_time"));
		assertEquals("All Day", text(row(list, 0), R.id.name));
		click(list, R.id.unscheduled);
		assertEquals("Pizza", text(row(list, 0), R.id.name));
	}

	@Test
	public void liveDealDetailStopsTheDeal() throws Exception {
		// A deal covering all of today is live now, so its row shows the countdown.
		int id = deal("All Day", at(0, 0, 0), at(0, 23, 59), "0000000");
		LooclSellerDealMainActivity list = list();
		assertTrue(text(row(list, 0), R.id.time).startsWith("Live Now\nTime remaining "));
		openRow(row(list, 0));
		ActivityController<LooclSellerListDetailActivity> detail = Robolectric.buildActivity(LooclSellerListDetailActivity.class, next()).setup();
		idle();
		assertEquals("All Day", text(detail.get(), R.id.description));
		assertTrue(text(detail.get(), R.id.sub_des_text3).startsWith("Time remaining "));
		click(detail.get(), R.id.stop);
		assertEquals("Are you sure you want to stop this deal early?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Schedule", text(detail.get(), R.id.edit));
		assertEquals("Delete", text(detail.get(), R.id.clear));
		// Stopping early sets the server's end_time to no later than now, and the detail switches
		// to Schedule and Delete.
		assertTrue(serverDeal(id).getLong("end_time") <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void unscheduledDealIsDeletedFromItsDetail() throws Exception {
		int id = deal("Old Soup", at(-1, 10, 0), at(-1, 12, 0), "0000000");
		LooclSellerDealMainActivity list = list();
		click(list, R.id.unscheduled);
		openRow(row(list, 0));
		ActivityController<LooclSellerListDetailActivity> detail = Robolectric.buildActivity(LooclSellerListDetailActivity.class, next()).setup();
		idle();
		// An unscheduled deal has no remaining time, so that line is hidden.
		assertEquals(View.INVISIBLE, detail.get().findViewById(R.id.sub_des_text3).getVisibility());
		assertEquals("Delete", text(detail.get(), R.id.clear));
		click(detail.get(), R.id.clear);
		assertEquals("Delete Deal", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(detail.get().isFinishing());
		// Deleting empties the stored id list and removes the deal from the server.
		assertEquals("[]", prefs().getString("seller_all_deals", ""));
		assertEquals("This deal no longer exists.", serverDeal(id).getString("message"));
	}

	@Test
	public void unscheduledDealIsScheduledFromItsRow() throws Exception {
		int id = deal("Pizza", at(-1, 10, 0), at(-1, 12, 0), "0000000");
		LooclSellerDealMainActivity list = list();
		click(list, R.id.unscheduled);
		click(row(list, 0).findViewById(R.id.edit_schedule));
		LooclSellerDiscountASingleItemActivity form = open(LooclSellerDiscountASingleItemActivity.class, next());
		assertEquals("Pizza", text(form, R.id.item_name));
		// The mask covers the saved fields, so tapping it only explains that just the schedule can
		// change.
		click(form, R.id.mask);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Once a deal has been saved, only scheduling may be modified."));
		pickDate(form, 1);
		LooclSellerPreviewActivity preview = preview(form);
		// Only the date was picked, so the deal keeps its 10:00 to 12:00 hours and moves to
		// tomorrow on the server.
		assertTrue(text(preview, R.id.sub_des5_text).startsWith(" - Your deal will be active from 10:00 until 12:00 on "));
		list = publish(preview);
		assertEquals(at(1, 10, 0), serverDeal(id).getLong("start_time"));
		assertEquals(at(1, 12, 0), serverDeal(id).getLong("end_time"));
		assertEquals("Scheduled for\n" + shown(at(1, 10, 0)), text(row(list, 0), R.id.time));
	}

	@Test
	public void scheduleIsClearedFromARow() throws Exception {
		int id = deal("Soup", at(1, 10, 0), at(1, 12, 0), "0000000");
		LooclSellerDealMainActivity list = list();
		click(row(list, 0).findViewById(R.id.clear_schedule));
		assertEquals("Clear Schedule", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rows(list));
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_item_text).getVisibility());
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(serverDeal(id).getLong("start_time") * 1000);
		// Clearing a schedule keeps the local hour (10) but puts the start in 1970, which sends
		// the deal to the unscheduled tab.
		assertEquals(1970, start.get(Calendar.YEAR));
		assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
		click(list, R.id.unscheduled);
		assertEquals("Soup", text(row(list, 0), R.id.name));
	}

	@Test
	public void singleItemRulesAndPreviewTexts() throws Exception {
		LooclSellerDiscountASingleItemActivity form = newDeal(R.id.discount_a_single_item, LooclSellerDiscountASingleItemActivity.class);
		pickDate(form, 1);
		pickTime(form, R.id.start_time_value, 9, 0);
		click(form, R.id.preview);
		// The preview checks run one at a time: item name, price parse, discount below price,
		// percent below 100, end at least an hour after start, end not before start. Each click
		// shows the first rule that fails.
		assertEquals("Please assign the item name.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.item_name, "Donuts");
		type(form, R.id.item_usual_value, "abc");
		type(form, R.id.must_be_purchased_value, "9");
		click(form, R.id.preview);
		assertEquals("Original price field got invalid value.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.item_usual_value, "8");
		click(form, R.id.preview);
		assertEquals("Discount price should be smaller than original price.", ShadowToast.getTextOfLatestToast());
		click(form, R.id.percent);
		type(form, R.id.must_be_purchased_value, "101");
		click(form, R.id.preview);
		assertEquals("Discount price should be smaller than 100%.", ShadowToast.getTextOfLatestToast());
		// A 9:30 end is only half an hour after the 9:00 start; 8:00 is before it.
		pickTime(form, R.id.stop_time_value, 9, 30);
		click(form, R.id.preview);
		assertEquals("Deal end time should more than one hour later than start time. Please adjust it.", ShadowToast.getTextOfLatestToast());
		pickTime(form, R.id.stop_time_value, 8, 0);
		click(form, R.id.preview);
		assertEquals("Deal start time shouldn't be later than end time. Please adjust it.", ShadowToast.getTextOfLatestToast());
		pickTime(form, R.id.stop_time_value, 10, 0);
		type(form, R.id.must_be_purchased_value, "25");
		LooclSellerPreviewActivity preview = preview(form);
		// 25% of $8.00 leaves $6.00; switching to dollars with 8 off 8 gives "Free" and 100%.
		assertEquals("25% off Donuts (were $8.00 now $6.00)", text(preview, R.id.description));
		assertEquals("$6.00", text(preview, R.id.now_price));
		click(form, R.id.dollar);
		type(form, R.id.must_be_purchased_value, "8");
		preview = preview(form);
		assertEquals("Free Donuts (were $8.00)", text(preview, R.id.description));
		assertEquals("100% off", text(preview, R.id.percentage));
		// With the token replaced, confirm shows the session toast and starts no activity.
		prefs().edit().putString("access_token", "expired").commit();
		click(preview, R.id.confirm);
		assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
		assertNull(next());
	}

	@Test
	public void lostDealsShowTheListsErrors() throws Exception {
		int gone = deal("Gone", at(1, 10, 0), at(1, 12, 0), "0000000");
		int old = deal("Old Soup", at(-1, 10, 0), at(-1, 12, 0), "0000000");
		Intent main = startSignedIn("sam@example.com", "secret2");
		// The deal is removed after the sign-in intent is built and before the list opens, so the
		// list's fetch fails with the error toast.
		post("deals/" + gone + "/delete", "access_token", token); // deleted on another device
		LooclSellerDealMainActivity list = open(LooclSellerDealMainActivity.class, main);
		assertEquals("Error occurred during fetching data. Please Try again later.", ShadowToast.getTextOfLatestToast());
		click(list, R.id.unscheduled);
		assertEquals("Old Soup", text(row(list, 0), R.id.name));
		// Removed on the server while its row is still shown, so the delete fails and the row
		// stays.
		post("deals/" + old + "/delete", "access_token", token);
		click(row(list, 0).findViewById(R.id.clear_schedule));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error occurred during deleting this deal. Please Try again later.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(list));
	}

	@Test
	public void stoppingADailyDealFromItsRowMovesItToTomorrow() throws Exception {
		// A deal repeating daily and live now; stopping it from the row reschedules it for
		// tomorrow at 00:00 on both the row and the server.
		int id = deal("Every Day", at(0, 0, 0), at(0, 23, 59), "1111111");
		LooclSellerDealMainActivity list = list();
		click(row(list, 0).findViewById(R.id.stop_deal));
		assertEquals("Stop Deal Now", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, rows(list));
		assertEquals("Scheduled for\n" + shown(at(1, 0, 0)), text(row(list, 0), R.id.time));
		assertEquals(at(1, 0, 0), serverDeal(id).getLong("start_time"));
	}

	/** A deal repeating on one weekday only moves on a week when today's run ends (it stayed on today). */
	@Test
	public void aWeeklyDealOnOneDayMovesAWeekOnWhenItEnds() throws Exception {
		// The start is the later of today's midnight and an hour ago, so it stays on today; the
		// end is ten seconds away.
		long now = System.currentTimeMillis() / 1000, start = Math.max(at(0, 0, 0), now - 3600), end = now + 10;
		int today = day(0, 0, 0).get(Calendar.DAY_OF_WEEK) - 1;
		// A mask with '1' only at today's index, for example Tuesday gives index 2 and "0010000".
		deal("Weekly", start, end, "0000000".substring(0, today) + "1" + "0000000".substring(today + 1));
		LooclSellerDealMainActivity list = list();
		openRow(row(list, 0));
		ActivityController<LooclSellerListDetailActivity> detail = Robolectric.buildActivity(LooclSellerListDetailActivity.class, next()).setup();
		idle();
		assertTrue(text(detail.get(), R.id.sub_des_text3).startsWith("Time remaining "));
		// Sleeps in real time until one second after the end, then advances the looper a second so
		// the countdown's tick runs.
		Thread.sleep(Math.max(0, (end + 1) * 1000 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One week on is 7 x 86400 = 604800 seconds after today's start, on both the detail and
		// the row.
		assertEquals(shown(start + 7 * 86400), text(detail.get(), R.id.sub_des_text3));
		assertEquals("Scheduled for\n" + shown(start + 7 * 86400), text(row(list, 0), R.id.time));
	}

	/** The camera wrote its photo to the output file and hands back an empty result; with no file nothing is taken. */
	@Test
	public void aCameraResultWithNoDataTakesTheOutputFile() throws Exception {
		click(list(), R.id.bottom_layout);
		LooclSellerCreateNewDealActivity create = open(LooclSellerCreateNewDealActivity.class, next());
		File photo = new File(Environment.getExternalStorageDirectory(), "loocltemp.png");
		// With the file gone, the first empty result finds no photo and the kind buttons stay
		// hidden.
		photo.delete();
		create.onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals(View.INVISIBLE, create.findViewById(R.id.discount_a_single_item).getVisibility());
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With an 8x8 PNG at the output path, the same empty result loads it, shows the kinds and
		// stores seller_create_new_deal_img.
		create.onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, create.findViewById(R.id.discount_a_single_item).getVisibility());
		assertTrue(prefs().getString("seller_create_new_deal_img", "").length() > 0);
	}

	/**
	 * KINDS and FORMS are read in step: the button at index i opens the form class at index i.
	 */
	static final int[] KINDS = { R.id.discount_a_single_item, R.id.discount_a_product_range, R.id.free_gift_with_purchase, R.id.buy_x_get_1_free };
	static final Class<?>[] FORMS = { LooclSellerDiscountASingleItemActivity.class, LooclSellerDiscountAProductRangeActivity.class,
			LooclSellerFreeGiftWithPurchaseActivity.class, LooclSellerBuyXGet1FreeActivity.class };

	/** In each form: a weekday picked and unpicked moves the named start day too; an overlap asks again after a "Yes". */
	@Test
	public void eachFormNamesTheMovedDayAndAsksAgainOnOverlap() throws Exception {
		// An all-day deal today, so each form's start on today overlaps it.
		deal("All Day", at(0, 0, 0), at(0, 23, 59), "0000000");
		int tomorrow = DAYS[day(1, 0, 0).get(Calendar.DAY_OF_WEEK) - 1];
		for (int i = 0; i < KINDS.length; i++) {
			Activity form = newDeal(KINDS[i], FORMS[i].asSubclass(Activity.class));
			pickTime(form, R.id.start_time_value, 0, 0);
			type(form, R.id.item_name, "Cap");
			// The range form (index 1) takes its percent in item_usual_value and has no
			// must_be_purchased_value; the free gift form (index 2) also needs purchase_item_name.
			type(form, R.id.item_usual_value, i == 1 ? "30" : "12");
			if (i != 1) type(form, R.id.must_be_purchased_value, "3");
			if (i == 2) type(form, R.id.purchase_item_name, "Shirt");
			// Tomorrow is picked and then unpicked, yet the start date stays on tomorrow, so the
			// first preview has no overlap and opens.
			click(form, tomorrow);
			click(form, tomorrow);
			click(form, R.id.preview);
			assertEquals(LooclSellerPreviewActivity.class.getName(), nextName());
			assertEquals(new SimpleDateFormat("EEE dd MMM", Locale.US).format(day(1, 0, 0).getTime()), prefs().getString("seller_create_new_deal_start_date_string", ""));
			// Waits over a second before the date pick, as pickTime does before its time picks.
			Thread.sleep(1100);
			pickDate(form, 0);
			click(form, R.id.preview);
			press(AlertDialog.BUTTON_NEGATIVE); // "Yes"
			assertEquals(LooclSellerPreviewActivity.class.getName(), nextName());
			Thread.sleep(1100);
			pickDate(form, 0);
			click(form, R.id.preview);
			// A "Yes" to one overlap is not remembered: the next preview of the same overlap asks
			// again and starts nothing.
			assertNull(FORMS[i].getSimpleName(), next()); // asks again
			press(AlertDialog.BUTTON_POSITIVE); // "No"
		}
	}

	/** Scheduling an unscheduled deal of each kind without picking a date: start and end both move to today. */
	@Test
	public void eachFormMovesAnUnscheduledDealsEndWithItsStart() throws Exception {
		// Four deals, one of each kind, all ended yesterday from 10:00 to 12:00, so all of them
		// are on the unscheduled tab.
		String from = "" + at(-1, 10, 0), to = "" + at(-1, 12, 0);
		deal("Pizza", at(-1, 10, 0), at(-1, 12, 0), "0000000");
		post("deals", "access_token", token, "type", "range", "name", "Shoes", "item_name", "Shoes", "discount_amount", "30", "start_time", from, "end_time", to, "recurring_days", "0000000");
		post("deals", "access_token", token, "type", "freegift", "name", "Cap", "free_product", "Cap", "free_product_value", "12",
				"paid_product", "Shirt", "paid_product_value", "3", "start_time", from, "end_time", to, "recurring_days", "0000000");
		post("deals", "access_token", token, "type", "freecopy", "name", "Donut", "item_name", "Donut", "item_value", "2", "minimum_amount", "3",
				"start_time", from, "end_time", to, "recurring_days", "0000000");
		LooclSellerDealMainActivity list = list();
		click(list, R.id.unscheduled);
		ListView rows = (ListView) list.findViewById(R.id.list);
		Set<String> forms = new HashSet<String>();
		for (int i = 0; i < 4; i++) {
			// getView builds each row afresh, so rows beyond the laid-out children can be reached
			// too.
			click(rows.getAdapter().getView(i, null, rows).findViewById(R.id.edit_schedule));
			Intent edit = next();
			forms.add(edit.getComponent().getClassName());
			Activity form = open(Class.forName(edit.getComponent().getClassName()).asSubclass(Activity.class), edit);
			click(form, R.id.preview);
			assertEquals(LooclSellerPreviewActivity.class.getName(), nextName());
			// No date was picked, yet both start and end move to today and keep their 10:00 and
			// 12:00 hours.
			assertEquals(at(0, 10, 0), prefs().getLong("seller_create_new_deal_start_time", 0));
			assertEquals(edit.getComponent().getClassName(), at(0, 12, 0), prefs().getLong("seller_create_new_deal_end_time", 0));
		}
		// Four different form classes were opened, one per kind.
		assertEquals(4, forms.size());
	}

	/** A live row drawn again does not start a second countdown: a daily deal moves on one day, once, when it ends. */
	@Test
	public void aLiveRowDrawnAgainMovesItsDealOnOnce() throws Exception {
		// A daily deal ending fifteen seconds from now; switching tabs away and back draws its row
		// a second time.
		long now = System.currentTimeMillis() / 1000, start = Math.max(at(0, 0, 0), now - 3600), end = now + 15;
		deal("Daily", start, end, "1111111");
		LooclSellerDealMainActivity list = list();
		click(list, R.id.unscheduled);
		click(list, R.id.scheduled);
		assertTrue(text(row(list, 0), R.id.time).startsWith("Live Now\nTime remaining "));
		Thread.sleep(Math.max(0, (end + 1) * 1000 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Moved on exactly one day (86400 seconds); two countdowns running would have moved it
		// twice.
		assertEquals("Scheduled for\n" + shown(start + 86400), text(row(list, 0), R.id.time));
	}
}
