package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import server.ApiServer;

/** Starts the replacement server for each test and points the app at it; AsyncTasks run on the calling thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class LooclTestCase {

	protected ApiServer server;
	protected String base;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		base = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("loocl.api.url", base);
		System.setProperty("loocl.directions.url", base + "directions/json");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("loocl.facebook.account");
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs what the main looper holds now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the app started last, taken off the list; null when none. */
	protected static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The class name of the next started activity; null when none. */
	protected static String nextName() {
		Intent i = next();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** The next started activity, which must be a cls, built and shown. */
	protected static <T extends Activity> T next(Class<T> cls) {
		Intent next = next();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, next).setup().get();
		idle();
		return a;
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Presses a button of the dialog now showing. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** The postcode list's row that shows the given text, tapped. */
	protected static void pickRow(LooclSelectPostcodeActivity a, String shown) {
		ListView list = (ListView) a.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text);
			if (row.getText().toString().equals(shown)) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + shown);
	}

	/** The phone's last known GPS fix, taken now. */
	protected static void here(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** A buyer account made through the server's register endpoint; returns its reply (access_token). */
	protected JSONObject registerBuyer(String email, String psd) throws Exception {
		return post("user/register", "email", email, "password", psd, "first_name", "Ann", "last_name", "Lee");
	}

	/** A seller account (a store at lat/lon) made through the server's register endpoint. */
	protected JSONObject registerSeller(String email, String psd, String store, double lat, double lon) throws Exception {
		return post("user/register", "email", email, "password", psd, "first_name", "Sam", "last_name", "Shop", "seller", "1",
				"store_name", store, "phone_number", "0291234567", "address", "1 George St, Sydney",
				"latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "products_category", "fashion");
	}

	/** Starts the app with a stored account, as a returning user does: the welcome screen logs in by itself. */
	protected Intent startSignedIn(String email, String psd) {
		prefs().edit().putString("username", email).putString("psd", psd).commit();
		Robolectric.buildActivity(LooclWelcomeActivity.class).setup();
		idle();
		return next();
	}

	/** A range deal of the seller (25% off shoes) running from "from" to "to" seconds from now. */
	protected void deal(JSONObject seller, String name, long from, long to) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		post("deals", "access_token", seller.getString("access_token"), "type", "range", "name", name, "item_name", "shoes",
				"discount_amount", "25", "start_time", String.valueOf(now + from), "end_time", String.valueOf(now + to),
				"recurring_days", "0000000");
	}

	/** The last analytics report of this kind the server got; null when none. */
	protected JSONObject lastAnalytics(String kind) throws Exception {
		JSONArray sent = new JSONArray(server.records("analytics"));
		JSONObject last = null;
		for (int i = 0; i < sent.length(); i++)
			if (sent.getJSONObject(i).getString("kind").equals(kind))
				last = sent.getJSONObject(i);
		return last;
	}

	/** A form-encoded POST straight to the server, as a test's own setup. */
	protected JSONObject post(String path, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(s.hasNext() ? s.next() : "{}");
		}
	}
}
