/*
 * Runs LooclService as the host would and checks its effects through prefs and the server's
 * sessions records. poll() advances the main looper just past one 3-second poll, letting the
 * service see whether an activity is in front and open or close a session. The tests cover a
 * session that opens while a screen is shown and closes after it pauses, a first start that clears
 * stored data and opens no session without a user, and a destroyed service that no longer polls.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;

/** LooclService, started by LooclApplication, opens a usage session while the app is in front and closes it in the background. */
public class BackgroundSessionTest extends LooclTestCase {

	/** Runs the service the application started, as the host runs it. */
	private void startService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The application's onCreate has already started the service, so the next started service
		// must be LooclService.
		assertEquals(LooclService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LooclService.class, started).create().startCommand(0, 1);
	}

	/** Lets the service's 3-second poll run. */
	private void poll() {
		// 3100 ms covers one 3000 ms poll with 100 ms to spare, so exactly one poll runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
	}

	private JSONObject session(String id) throws Exception {
		JSONArray all = new JSONArray(server.records("sessions"));
		for (int i = 0; i < all.length(); i++)
			if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(id))
				return all.getJSONObject(i);
		return null;
	}

	@Test
	public void sessionOpensInFrontAndClosesInBackground() throws Exception {
		startService();
		registerBuyer("ann@example.com", "secret1");
		Intent next = startSignedIn("ann@example.com", "secret1");
		ActivityController<LooclBuyerDealMainActivity> deals = Robolectric.buildActivity(LooclBuyerDealMainActivity.class, next).setup();
		idle();
		String loginSession = prefs().getString("session_id", "");
		poll();
		String id = prefs().getString("session_id", "");
		// The poll opens a new session whose id differs from the one stored at sign-in; closed_at
		// of 0 marks it still open on the server.
		assertTrue(!id.equals("") && !id.equals(loginSession));
		assertEquals(0, session(id).getLong("closed_at"));
		deals.pause();
		poll();
		// After the pause the next poll empties session_id in prefs and gives the server record a
		// closed_at time.
		assertEquals("", prefs().getString("session_id", ""));
		assertTrue(session(id).getLong("closed_at") > 0);
	}

	@Test
	public void onlyTheFirstStartClearsDataAndNoSessionOpensWithoutAUser() throws Exception {
		prefs().edit().putString("username", "old@example.com").commit();
		startService();
		assertEquals("", prefs().getString("username", ""));
		Robolectric.buildActivity(LooclWelcomeActivity.class).setup();
		idle();
		poll();
		assertEquals("[]", server.records("sessions"));
		prefs().edit().putString("username", "ann@example.com").commit();
		// A second create keeps the stored username, so the clearing seen above happens only on
		// the first start.
		Robolectric.buildService(LooclService.class).create();
		assertEquals("ann@example.com", prefs().getString("username", ""));
	}

	@Test
	public void aDestroyedServiceStopsPolling() throws Exception {
		Robolectric.buildService(LooclService.class).create().destroy();
		// loginIsRunning is set only after destroy; previous_status must still be false once a
		// poll's worth of time has passed.
		prefs().edit().putBoolean("loginIsRunning", true).commit();
		poll();
		assertFalse(prefs().getBoolean("previous_status", false));
	}
}
