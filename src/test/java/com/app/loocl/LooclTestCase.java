package com.app.loocl;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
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
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
