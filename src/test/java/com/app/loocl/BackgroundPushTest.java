/*
 * Drives the push path end to end against the test server. push() builds a RECEIVE broadcast from
 * name/value extras and sends it, then runPushService() finds the GCMIntentService start that the
 * broadcast caused, runs it and drains its worker looper, so any notification or ping exists
 * before the test checks. posted() reads the tray and clears it, so each push is judged alone. The
 * tests cover registration storing the device token and sending it at sign-in, reminders that need
 * a stored account and an upcoming claimed deal, deal pushes capped by the buyer's daily maximum,
 * pings that report the current fix, and the deleted-messages notice.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

/** Push registration and the pushes GCMIntentService handles, delivered as the push service delivers them. */
public class BackgroundPushTest extends LooclTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the push service on the intent started for it, as the host does, and waits for its worker thread. */
	private void runPushService() {
		// Started services are taken off in order, and any started before the push service are
		// skipped; the push service must have been started, or the loop reaches a null intent.
		Intent started = shadowOf(app).getNextStartedService();
		while (!started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
			started = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) hands the intent to the service, which handles it on its own worker
		// looper rather than the main one.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		// The service's worker looper is read by reflection from its mServiceLooper field; idling
		// it runs the queued handling, and the idle() after it runs whatever that handling posted
		// back to the main looper.
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(worker).idle();
		idle();
	}

	/** A push with these extras, as the push service broadcasts it to the app. */
	private void push(String... extras) {
		// Clearing earlier starts lets runPushService find the start caused by this push, not one
		// left by setup or an earlier push.
		shadowOf(app).clearStartedServices();
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras come in name, value pairs: push("type", "ping", "identifier", "n-7") puts two
		// extras.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		app.sendBroadcast(i);
		idle();
		runPushService();
	}

	/** The notification now showing, taken off the tray; null when there is none. */
	private Notification posted() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Only the first notification is returned, and cancelling all of them means the next call
		// sees only what later pushes post.
		nm.cancelAll();
		return all.isEmpty() ? null : all.get(0);
	}

	private String opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/** A store (seller 1) with two one-off deals starting at the given time; returns the second deal's id. */
	private int storeWithDeals(long start) throws Exception {
		// The seller's access token from registration authorises both deal posts below.
		String seller = registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21).getString("access_token");
		JSONObject deal = null;
		// deal keeps only the last response, so the returned id is the second deal's; seven zeros
		// in recurring_days make each deal one-off, ending 3600 s (one hour) after start.
		for (String name : new String[] { "Socks", "Shoes" })
			deal = post("deals", "access_token", seller, "type", "single", "name", name, "item_name", name, "original_price", "20",
					"discount_amount", "25", "discount_type", "%", "start_time", String.valueOf(start),
					"end_time", String.valueOf(start + 3600), "recurring_days", "0000000");
		return deal.getInt("id");
	}

	@Test
	public void firstStartRegistersForPush() throws Exception {
		Robolectric.buildActivity(LooclWelcomeActivity.class).setup();
		idle();
		runPushService();
		// The registration id must be non-empty, copied to device_token in prefs, and sent again
		// with the session record made at the later sign-in.
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.length() > 0);
		assertEquals(regId, prefs().getString("device_token", ""));
		registerBuyer("ann@example.com", "secret1");
		startSignedIn("ann@example.com", "secret1");
		assertTrue(server.records("sessions").contains("\"device_token\":\"" + regId + "\""));
	}

	@Test
	public void reminderPostsTheClaimedDealAndOpensItsDetail() throws Exception {
		// Epoch seconds two hours (7200 s) ahead, so the claimed deal is still upcoming when the
		// reminder arrives.
		long start = System.currentTimeMillis() / 1000 + 7200;
		int dealId = storeWithDeals(start);
		String buyer = registerBuyer("ann@example.com", "secret1").getString("access_token");
		post("deals/" + dealId + "/claim", "access_token", buyer, "start_time", String.valueOf(start));
		post("favourites", "access_token", buyer, "seller_id", "1");
		// username and psd in prefs are the account the reminder handling uses; the next test
		// shows that nothing is posted without a right pair.
		prefs().edit().putString("username", "ann@example.com").putString("psd", "secret1").commit();

		push("type", "reminder", "deal_id", String.valueOf(dealId), "message", "Your deal starts soon");
		Notification n = posted();
		// start is in seconds, so it is multiplied by 1000 for Date; the expected text is built
		// from the deal's store and start time rather than the pushed message.
		String time = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(start * 1000));
		assertEquals("Your claimed deal at Sam's Shoes starts at " + time + ".", shadowOf(n).getContentText().toString());

		assertEquals(LooclBuyerListDetailFromNotificationActivity.class.getName(), opens(n));
		// The notification's saved intent starts the activity that opens from the notification,
		// and that activity must in turn start the list detail.
		Robolectric.buildActivity(LooclBuyerListDetailFromNotificationActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		Intent detail = next();
		assertEquals(LooclBuyerListDetailActivity.class.getName(), detail.getComponent().getClassName());
		LooclBuyerListDetailActivity a = Robolectric.buildActivity(LooclBuyerListDetailActivity.class, detail).setup().get();
		idle();
		// the detail is of the deal's store, which Ann already favours
		a.findViewById(R.id.heart).performClick();
		idle();
		assertEquals("This seller is already in your favourite list.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reminderPostsNothingWithoutAccountOrUpcomingDeal() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// These deals started 600 s ago, so they are live rather than upcoming. The four pushes in
		// turn meet no stored account, a wrong password, a right account but a deal already
		// started, and an id with no deal; none of them may post.
		int started = storeWithDeals(now - 600);
		registerBuyer("ann@example.com", "secret1");
		push("type", "reminder", "deal_id", String.valueOf(started), "message", "m");
		assertNull(posted());
		prefs().edit().putString("username", "ann@example.com").putString("psd", "wrong-one").commit();
		push("type", "reminder", "deal_id", String.valueOf(started), "message", "m");
		assertNull(posted());
		prefs().edit().putString("psd", "secret1").commit();
		push("type", "reminder", "deal_id", String.valueOf(started), "message", "m");
		assertNull(posted());
		push("type", "reminder", "deal_id", "99", "message", "m");
		assertNull(posted());
	}

	@Test
	public void dealPushOpensTheDealListOrTheFavourites() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		startSignedIn("ann@example.com", "secret1");
		push("type", "deal", "process", "location_id", "message", "3 deals are active around your home today");
		Notification n = posted();
		assertEquals("3 deals are active around your home today", shadowOf(n).getContentText().toString());
		assertEquals(LooclBuyerDealMainActivity.class.getName(), opens(n));
		push("type", "deal", "process", "favorites", "message", "1 deal active today from your favourite sellers");
		assertEquals(LooclBuyerStoreMainActivity.class.getName(), opens(posted()));
	}

	@Test
	public void dealPushesStopAtTheDailyMaximumAndWhenSignedOut() throws Exception {
		String token = registerBuyer("ann@example.com", "secret1").getString("access_token");
		// max_notifications of 2 allows two deal pushes while signed in.
		post("user/update_profile", "access_token", token, "first_name", "Ann", "last_name", "Lee", "max_notifications", "2");
		// The third signed-in push is refused while the second is shown, so this signed-out push
		// did not count toward the two.
		push("type", "deal", "process", "location_id", "message", "signed out");
		assertNull(posted());
		startSignedIn("ann@example.com", "secret1");
		push("type", "deal", "process", "location_id", "message", "first");
		assertEquals("first", shadowOf(posted()).getContentText().toString());
		// This push has no type extra yet is shown, and because the next one is refused it also
		// counts as the second of the two.
		push("process", "favorites", "message", "second");
		assertEquals("second", shadowOf(posted()).getContentText().toString());
		push("type", "deal", "process", "location_id", "message", "third");
		assertNull(posted());
	}

	@Test
	public void pingReportsTheCurrentFix() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		startSignedIn("ann@example.com", "secret1");
		// The fix set here is what the ping sends; the server record holds lat and lon as the same
		// decimal strings.
		here(-33.8688, 151.2093);
		push("type", "ping", "identifier", "n-7");
		JSONArray pings = new JSONArray(server.records("pings"));
		assertEquals(1, pings.length());
		assertEquals("-33.8688", pings.getJSONObject(0).getString("lat"));
		assertEquals("151.2093", pings.getJSONObject(0).getString("lon"));
		assertEquals("n-7", pings.getJSONObject(0).getString("notification_id"));
		// A ping leaves the tray empty.
		assertNull(posted());
	}

	@Test
	public void deletedMessagesPushPostsTheCount() {
		// No account is stored, so this reminder posts nothing and the tray holds only the
		// deleted_messages notice when posted() reads it.
		push("type", "reminder", "deal_id", "1", "message", "m"); // no account: shows nothing
		push("message_type", "deleted_messages", "total_deleted", "3");
		assertEquals("The server deleted 3 pending messages.", shadowOf(posted()).getContentText().toString());
	}
}
