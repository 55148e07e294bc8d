/*
 * Exercises the buyer's deal screens against the test server. open() signs in and builds the
 * nearby list, openRow() taps a row, pauses the list and builds the detail activity from the
 * intent the tap started, and tick() advances the main looper one second so loads, timers and
 * countdowns run. The main and shown controllers hold the current list and detail, so tests can
 * pause and resume them in the order a user switches screens. Tests then assert shown text,
 * visibility, toasts, prefs and the server's records after each action.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

/** The buyer's deal jobs: the nearby list, the location chooser, a deal's details, claim, favourite, flag, share, call. */
public class BuyerDealTest extends LooclTestCase {

	/** A 1x1 PNG, the deals' and stores' photo. */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	/**
	 * Store positions are offsets from this fix: one degree of latitude is about 111 km, so 0.018
	 * gives the 2.0km row and 0.0036 about 400 m.
	 */
	static final double LAT = -33.8688, LON = 151.2093;

	/**
	 * Controllers for the current list and the latest detail; farToken is the first store's seller
	 * token, later used to delete its deal.
	 */
	ActivityController<LooclBuyerDealMainActivity> main;
	ActivityController<LooclBuyerListDetailActivity> shown;
	String farToken;

	/** Local today or tomorrow at h:m:s, in seconds. */
	static long at(int day, int h, int m, int s) {
		// Works in the default zone: days are added first, then hour, minute and second are set
		// while milliseconds are kept from now, so at(1, 10, 0, 0) is tomorrow at 10:00:00 and
		// dividing by 1000 drops the milliseconds.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		return c.getTimeInMillis() / 1000;
	}

	/** A store at lat/lon with a storefront photo and one deal, 25% off its shoes from start to end. */
	String store(String email, String name, String phone, double lat, double lon, long start, long end) throws Exception {
		// Registering with seller 1 returns the store's access token, which the deal post uses.
		String token = post("user/register", "email", email, "password", "secret1", "first_name", "Sam", "last_name", "Shop",
				"seller", "1", "store_name", name, "phone_number", phone, "address", "1 George St, Sydney", "latitude",
				String.valueOf(lat), "longitude", String.valueOf(lon), "products_category", "fashion", "image_storefront", PNG)
				.getString("access_token");
		// 20.00 with 25 % off gives the $15.00 new price the list shows; seven zeros in
		// recurring_days make the deal one-off.
		post("deals", "access_token", token, "type", "single", "name", "Shoes", "item_name", name + " shoes",
				"original_price", "20.00", "discount_amount", "25", "discount_type", "%", "limit", "1", "exclusive", "1",
				"start_time", String.valueOf(start), "end_time", String.valueOf(end), "recurring_days", "0000000",
				"details", "All sizes.", "image", PNG);
		return token;
	}

	/** Three stores: one 2 km away live today, one 400 m away tomorrow morning, one at Manly live today; Ann's home is Manly. */
	@Before
	public void deals() throws Exception {
		// The far store registers first, so it is seller 1 and its deal is deal 1, which the
		// claim, favourite and delete tests rely on.
		farToken = store("far@example.com", "Far Cafe", "0291234567", LAT - 0.018, LON, at(0, 0, 0, 0), at(0, 23, 59, 59));
		store("near@example.com", "Near Shoes", "", LAT + 0.0036, LON, at(1, 10, 0, 0), at(1, 12, 0, 0));
		store("manly@example.com", "Manly Surf", "0299770000", -33.7969, 151.2840, at(0, 0, 0, 0), at(0, 23, 59, 59));
		// location_id 14 is the home shown as Manly, and facebook_id 1001 is the id the share
		// test's account uses.
		post("user/register", "email", "ann@example.com", "password", "secret1", "first_name", "Ann", "last_name", "Lee",
				"location_id", "14", "facebook_id", "1001");
	}

	/** Starts the app signed in as the given user: the nearby deal list after its first load and first tick. */
	LooclBuyerDealMainActivity open(String email) {
		Intent next = startSignedIn(email, "secret1");
		// Signing in must lead to the nearby list and not to another screen.
		assertEquals(LooclBuyerDealMainActivity.class.getName(), next.getComponent().getClassName());
		main = Robolectric.buildActivity(LooclBuyerDealMainActivity.class, next).setup();
		// One tick lets the first load and the first countdown update run before the caller reads
		// rows.
		tick();
		return main.get();
	}

	void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static ListView list(LooclBuyerDealMainActivity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	static View row(LooclBuyerDealMainActivity a, int i) {
		// Builds a fresh row view from the adapter on each call, so it reflects the adapter's
		// current data.
		return list(a).getAdapter().getView(i, null, list(a));
	}

	static int image(View v, int id) {
		// Gives the resource id the drawable was made from, so icons compare as R.drawable ids.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The store names of the list's rows. */
	static String names(LooclBuyerDealMainActivity a) {
		String names = "";
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			names += (i > 0 ? "," : "") + text(row(a, i), R.id.name);
		return names;
	}

	/** Opens the location chooser and picks the row whose text starts with name. */
	void choose(LooclBuyerDealMainActivity a, String name) {
		a.findViewById(R.id.location).performClick();
		ListView locations = (ListView) a.findViewById(R.id.location_list);
		// Tapping the location label must show the chooser before a row is picked.
		assertEquals(View.VISIBLE, locations.getVisibility());
		for (int i = 0; i < locations.getAdapter().getCount(); i++)
			if (text(locations.getAdapter().getView(i, null, locations), R.id.text).startsWith(name)) {
				locations.performItemClick(null, i, i);
				tick();
				return;
			}
		throw new AssertionError("no location " + name);
	}

	/** Taps the list's row i and shows that deal's details, photos loaded; the list is paused behind it. */
	LooclBuyerListDetailActivity openRow(int i) {
		LooclBuyerDealMainActivity a = main.get();
		list(a).performItemClick(row(a, i), i, i);
		Intent next = next();
		assertEquals(LooclBuyerListDetailActivity.class.getName(), next.getComponent().getClassName());
		// The list is paused before the detail is created, the order the platform uses when one
		// activity starts over another.
		main.pause();
		shown = Robolectric.buildActivity(LooclBuyerListDetailActivity.class, next).setup();
		tick();
		return shown.get();
	}

	/** Opens the deal of the given row of the list near the Sydney fix. */
	LooclBuyerListDetailActivity detail(int i) {
		here(LAT, LON);
		open("ann@example.com");
		return openRow(i);
	}

	/** A mail app that takes shared text. */
	static void mailApp() {
		// One activity that answers ACTION_SEND of text/plain gives sharing through other apps a
		// target; its package is what the send intent is checked against.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Send";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
	}

	void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		tick();
	}

	AlertDialog click(View v) {
		v.performClick();
		tick();
		// Returns the latest dialog, which the click is expected to have opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void nearbyListShowsDealsNearTheFixAndRefreshReloads() throws Exception {
		here(LAT, LON);
		LooclBuyerDealMainActivity a = open("ann@example.com");
		assertEquals(View.GONE, a.findViewById(R.id.no_item_text).getVisibility());
		assertEquals("Far Cafe,Near Shoes", names(a));
		// Row 0 is the far store, live today; row 1 is the near store, which starts tomorrow.
		View live = row(a, 0), later = row(a, 1);
		assertTrue(text(live, R.id.time), text(live, R.id.time).matches("Live Now\n\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("2.0km", text(live, R.id.distance));
		assertEquals(R.drawable.distance_car, image(live, R.id.distance_icon));
		assertEquals("Starts\ntomorrow\n10:00 AM", text(later, R.id.time));
		assertTrue(text(later, R.id.distance).matches("\\d{3}m"));
		assertEquals(R.drawable.distance_walk, image(later, R.id.distance_icon));
		assertEquals("Near Shoes shoes", text(later, R.id.description));
		assertEquals("25% off", text(later, R.id.percentage));
		assertEquals("$15.00", text(later, R.id.new_price));
		assertEquals("$20.00", text(later, R.id.old_price));

		// The new store is about 90 m east (0.001 degree of longitude at this latitude), and it
		// appears after onRefresh and a tick.
		store("corner@example.com", "Corner Books", "0290000000", LAT, LON + 0.001, at(0, 0, 0, 0), at(0, 23, 59, 59));
		a.onRefresh();
		tick();
		assertEquals("Corner Books,Far Cafe,Near Shoes", names(a));

		// Pausing the list sends its nearby_deals analytics record, which reports the one refresh.
		main.pause();
		tick();
		String analytics = server.records("analytics");
		assertTrue(analytics, analytics.contains("\"kind\":\"nearby_deals\"") && analytics.contains("\"refreshed\":\"1\""));
	}

	@Test
	public void withoutAFixTheListAsksWhereYouAreOrUsesHome() throws Exception {
		registerBuyer("bob@example.com", "secret1");
		LooclBuyerDealMainActivity a = open("bob@example.com");
		// With no fix the first load lists nothing and opens the location chooser instead.
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.location_list).getVisibility());
		a.onRefresh();
		tick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_item_text).getVisibility());
		assertEquals("Sorry, we can't find any deals because we don't know where you are.\n\nPlease select a location in the "
				+ "menu above or share your location and we'll try again.", text(a.findViewById(R.id.no_item_text), R.id.no_item_t));
		// The settings button starts the system location settings screen.
		a.findViewById(R.id.go_to_setting).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				next().getAction());

		// Still without a fix, a buyer with a home location gets that home as the chosen location
		// and its deals.
		a = open("ann@example.com");
		assertEquals("Manly", ((TextView) a.findViewById(R.id.location)).getText().toString());
		assertEquals("Manly Surf", names(a));
	}

	@Test
	public void locationChooserListsHomeAndSavedSuburbDeals() {
		here(LAT, LON);
		LooclBuyerDealMainActivity a = open("ann@example.com");
		choose(a, "Manly");
		assertEquals("Manly", ((TextView) a.findViewById(R.id.location)).getText().toString());
		assertEquals("Manly Surf", names(a));
		ListView locations = (ListView) a.findViewById(R.id.location_list);
		// Chooser row 1 is the home suburb, drawn in the highlight colour with the active home
		// icon.
		View home = locations.getAdapter().getView(1, null, locations);
		assertEquals("Manly, 2095", text(home, R.id.text));
		assertEquals(Color.parseColor("#f5a732"), ((TextView) home.findViewById(R.id.text)).getCurrentTextColor());
		assertEquals(R.drawable.icon_home_active, image(home, R.id.icon));
		// North Sydney lists only the near store; Chatswood has no deals, so the empty text gives
		// a 7-day count instead.
		choose(a, "North Sydney");
		assertEquals("Near Shoes", names(a));
		choose(a, "Chatswood");
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals("Within the last 7 days, 0 deals went live!", text(a.findViewById(R.id.no_item_text), R.id.no_item_t));
		// Choosing "near me" goes back to the list around the fix.
		choose(a, "near me");
		assertEquals("Far Cafe,Near Shoes", names(a));
	}

	@Test
	public void dealDetailsShowPhotosAndCountdown() {
		LooclBuyerListDetailActivity d = detail(0);
		// The new_layout overlay shows on this first detail and hides after the cross; the detail
		// opened later begins with it gone.
		assertEquals(View.VISIBLE, d.findViewById(R.id.new_layout).getVisibility());
		d.findViewById(R.id.cross).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.new_layout).getVisibility());
		View v = d.getWindow().getDecorView();
		assertEquals("Far Cafe shoes", text(v, R.id.description));
		assertEquals("Far Cafe", text(v, R.id.img_description));
		assertEquals("25% off", text(v, R.id.percentage));
		assertEquals("was $20.00", text(v, R.id.old_price));
		assertEquals("All sizes. *One redemption per customer.", text(v, R.id.sub_des_text));
		assertEquals("2.0km", text(v, R.id.distance));
		assertTrue(text(v, R.id.time), text(v, R.id.time).matches("live - \\d\\d:\\d\\d:\\d\\d"));
		// A live deal's claim window runs from now to its end at 23:59:59, shown as 11:59 PM
		// today.
		assertEquals("Show this screen to Far Cafe between\nnow and 11:59 PM today", text(v, R.id.claim_time));
		assertTrue(((ImageView) d.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) d.findViewById(R.id.des_img)).getDrawable() instanceof BitmapDrawable);
		d.findViewById(R.id.des_img_up).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.store_img_layout).getVisibility());

		// Switching back keeps screen order: the detail pauses before the list resumes, and
		// openRow then pauses the list again.
		shown.pause();
		main.resume();
		v = openRow(1).getWindow().getDecorView();
		assertEquals(View.GONE, v.findViewById(R.id.new_layout).getVisibility());
		assertEquals("10:00 AM to 12:00 PM tomorrow", text(v, R.id.time));
		assertEquals("Show this screen to Near Shoes between\n10:00 AM and 12:00 PM tomorrow", text(v, R.id.claim_time));
	}

	@Test
	public void dealEndingAtMidnightStaysLiveUntilThen() throws Exception {
		// This deal ends at 00:00:00 tomorrow, the first second after today, yet it must still
		// show as live both in the list and in its detail.
		store("late@example.com", "Late Bar", "0290000001", LAT, LON + 0.001, at(0, 0, 0, 0), at(1, 0, 0, 0));
		here(LAT, LON);
		LooclBuyerDealMainActivity a = open("ann@example.com");
		assertEquals("Far Cafe,Late Bar,Near Shoes", names(a));
		assertTrue(text(row(a, 1), R.id.time), text(row(a, 1), R.id.time).matches("Live Now\n\\d\\d:\\d\\d:\\d\\d"));
		View v = openRow(1).getWindow().getDecorView();
		assertTrue(text(v, R.id.time), text(v, R.id.time).matches("live - \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void leftDetailsStopTheirCountdownAndDistance() {
		LooclBuyerListDetailActivity d = detail(0);
		// Once the detail is destroyed its views are blanked, and 61 seconds of main-looper time
		// must leave them blank, so no timer still writes the countdown or the distance.
		shown.pause().stop().destroy();
		TextView time = (TextView) d.findViewById(R.id.time), distance = (TextView) d.findViewById(R.id.distance);
		time.setText("");
		distance.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("", time.getText().toString());
		assertEquals("", distance.getText().toString());
	}

	@Test
	public void claimedDealShowsClaimedInTheList() {
		LooclBuyerListDetailActivity d = detail(0);
		// Claiming hides the claim button, shows claimed and records deal 1, the far store's deal.
		d.findViewById(R.id.claim).performClick();
		tick();
		assertEquals(View.GONE, d.findViewById(R.id.claim).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.claimed).getVisibility());
		assertTrue(server.records("claims").contains("\"deal_id\":1"));
		main.resume();
		tick();
		assertEquals(View.VISIBLE, row(main.get(), 0).findViewById(R.id.deal_claimed).getVisibility());
		// After the refresh the local claim list in prefs is "[]", yet row 0 stays marked claimed
		// and row 1, never claimed, is not.
		main.get().onRefresh();
		tick();
		assertEquals("[]", prefs().getString("claim_deal_local_array", ""));
		assertEquals(View.VISIBLE, row(main.get(), 0).findViewById(R.id.deal_claimed).getVisibility());
		assertEquals(View.GONE, row(main.get(), 1).findViewById(R.id.deal_claimed).getVisibility());
	}

	@Test
	public void sellerIsAddedToFavouritesOnce() throws Exception {
		LooclBuyerListDetailActivity d = detail(0);
		d.findViewById(R.id.heart).performClick();
		tick();
		assertEquals("This seller has been added to your favourites.", ShadowToast.getTextOfLatestToast());
		// The favourite is stored as the seller id list "[1]"; the second tap gives the
		// already-listed toast and adds no duplicate, locally or in the login response.
		assertEquals("[1]", prefs().getString("favourites", ""));
		d.findViewById(R.id.heart).performClick();
		assertEquals("This seller is already in your favourite list.", ShadowToast.getTextOfLatestToast());
		assertEquals("[1]", post("user/login", "email", "ann@example.com", "password", "secret1").getJSONArray("favorites").toString());
	}

	@Test
	public void dealIsFlaggedWithAReason() {
		LooclBuyerListDetailActivity d = detail(0);
		// Confirming with no box ticked only gives a toast; the next click opens a new dialog.
		press(click(d.findViewById(R.id.flag)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please choose at least one feedback.", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = click(d.findViewById(R.id.flag));
		((CheckBox) dialog.findViewById(R.id.checkbox_deal_was_misleading)).setChecked(true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Feedback recieved. Thank you.", ShadowToast.getTextOfLatestToast());
		// The reason is the ticked box's text with a trailing newline, which shows as \n in the
		// stored JSON.
		assertTrue(server.records("flags"), server.records("flags").contains("\"reason\":\"Deal was misleading.\\n\""));
	}

	@Test
	public void dealIsSharedOnFacebookAndThroughOthers() {
		// Set before the detail opens, with an id equal to the buyer's facebook_id.
		System.setProperty("loocl.facebook.account", "{\"id\":\"1001\",\"first_name\":\"Ann\"}");
		mailApp();
		LooclBuyerListDetailActivity d = detail(1);

		press(click(d.findViewById(R.id.share)), AlertDialog.BUTTON_POSITIVE);
		assertEquals("You shared this post.", ShadowToast.getTextOfLatestToast());
		Session.setActiveSession(null);

		// The neutral button shares through other apps: a chooser wrapping a send intent for the
		// mail app, its text naming the deal's percentage and store.
		press(click(d.findViewById(R.id.share)), AlertDialog.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", send.getPackage());
		assertEquals("I just saved 25% at Near Shoes using loocl! https://loocl.com/app", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeIsCalledOrItsNumberIsMissing() {
		LooclBuyerListDetailActivity d = detail(0);
		// Confirming the call dialog starts ACTION_CALL with the store's number.
		press(click(d.findViewById(R.id.phone)), AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0291234567", call.getDataString());

		// detail(1) signs in again and opens the near store, registered with an empty phone
		// number, so confirming gives a toast and starts nothing.
		d = detail(1);
		AlertDialog ask = click(d.findViewById(R.id.phone));
		assertEquals("Would you like to call Near Shoes ahead of arrival?", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The phone number of this store is not available.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void expiredImageIsDroppedByTheAlarm() throws Exception {
		detail(0);
		// Viewing the detail caches the deal photo and the store photo in prefs, each listed with
		// a time at the same index in img_name_array and img_time_array.
		assertFalse(prefs().getString("seller_item_1", "").isEmpty());
		assertFalse(prefs().getString("seller_store_img_1", "").isEmpty());
		JSONArray names = new JSONArray(prefs().getString("img_name_array", "[]"));
		JSONArray times = new JSONArray(prefs().getString("img_time_array", "[]"));
		// Times are epoch seconds matched by index; only the item photo's entry is moved into the
		// past.
		for (int i = 0; i < names.length(); i++)
			if (names.getString(i).equals("seller_item_1"))
				times.put(i, System.currentTimeMillis() / 1000 - 1); // a day has gone by for this one
		prefs().edit().putString("img_time_array", times.toString()).commit();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// Caching scheduled an alarm for DeleteImageDataNotificationReceiver; sending its
		// PendingIntent runs the cleanup at once.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(DeleteImageDataNotificationReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarm.operation.send();
		tick();
		// Only the expired entry leaves prefs and the name list; the store photo stays.
		assertEquals("", prefs().getString("seller_item_1", ""));
		assertFalse(prefs().getString("seller_store_img_1", "").isEmpty());
		assertFalse(prefs().getString("img_name_array", "").contains("seller_item_1"));
	}

	@Test
	public void eachVisitReportsItsOwnSharing() throws Exception {
		mailApp();
		LooclBuyerListDetailActivity d = detail(0);
		// Only the first visit shares. Each pause sends a deal_details record, and "11,00," shows
		// social_pressed and social_shared set for the first visit alone, so the flags do not
		// carry into the next visit.
		press(click(d.findViewById(R.id.share)), AlertDialog.BUTTON_NEUTRAL);
		shown.pause();
		tick();
		main.resume();
		openRow(0);
		shown.pause();
		tick();
		String shared = "";
		JSONArray analytics = new JSONArray(server.records("analytics"));
		for (int i = 0; i < analytics.length(); i++)
			if (analytics.getJSONObject(i).getString("kind").equals("deal_details"))
				shared += analytics.getJSONObject(i).getString("social_pressed") + analytics.getJSONObject(i).getString("social_shared") + ",";
		assertEquals("11,00,", shared);
	}

	@Test
	public void withoutTheServerTheListStaysAndTheClaimFails() {
		LooclBuyerListDetailActivity d = detail(0);
		// With the server stopped, the claim gives the connection toast and the button stays; a
		// refresh gives the same toast and keeps the rows already loaded.
		server.stop();
		d.findViewById(R.id.claim).performClick();
		tick();
		assertEquals("Internet connection error. Please connect to 3G or WiFi to use this feature.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, d.findViewById(R.id.claim).getVisibility());
		shown.pause();
		main.resume();
		// Resetting toasts makes sure the next toast checked comes from the refresh, not from the
		// claim.
		ShadowToast.reset();
		main.get().onRefresh();
		tick();
		assertEquals("Internet connection error. Please connect to 3G or WiFi to use this feature.", ShadowToast.getTextOfLatestToast());
		assertEquals("Far Cafe,Near Shoes", names(main.get()));
	}

	@Test
	public void aRemovedDealCannotBeClaimedOrFlagged() throws Exception {
		LooclBuyerListDetailActivity d = detail(0);
		// Deal 1 is deleted on the server after its detail opened; claim and flag then fail with
		// their own error toasts, and a refresh drops the far store.
		post("deals/1/delete", "access_token", farToken);
		d.findViewById(R.id.claim).performClick();
		tick();
		assertEquals("Error occurred during claiming this deal. Please Try again later.", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = click(d.findViewById(R.id.flag));
		((CheckBox) dialog.findViewById(R.id.checkbox_deal_was_unavailable)).setChecked(true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error occurred during flagging this deal. Please Try again later.", ShadowToast.getTextOfLatestToast());
		shown.pause();
		main.resume();
		main.get().onRefresh();
		tick();
		assertEquals("Near Shoes", names(main.get()));
	}
}
