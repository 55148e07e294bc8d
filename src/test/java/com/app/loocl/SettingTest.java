/*
 * Exercises the settings screen with Robolectric. Each test prepares a buyer, a seller or a
 * Facebook-only account and opens Settings through settings(). It then acts on the screen and
 * checks the result through shared preferences, toasts, the next started intent and fresh server
 * posts. settings() builds whichever main activity the start intent names and discards one started
 * intent before clicking that screen's setting button, so the next intent it reads is the one for
 * Settings. facebookAccount writes the loocl.facebook.account system property before fb_switch is
 * clicked. Tests that use two accounts clear preferences in between, so the first account's
 * sign-in does not carry into the second.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** The settings screen's jobs: names, home, notifications, Facebook, credentials, modes, log out. */
public class SettingTest extends LooclTestCase {

	/** Opens Settings as the app does: the main screen's setting button. */
	private ActivityController<LooclSettingActivity> settings(Intent main) throws Exception {
		// The main class is loaded by name from the intent, so the same helper reaches Settings
		// from the buyer screen, the seller screen, or whatever the Welcome screen chose.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, main).setup().get();
		idle();
		// Drops the intent the main screen started while setting up. Without this, the next() at
		// 485 would return that intent instead of the one for Settings.
		next();
		a.findViewById(R.id.setting).performClick();
		idle();
		ActivityController<LooclSettingActivity> c = Robolectric.buildActivity(LooclSettingActivity.class, next()).setup();
		idle();
		return c;
	}

	/**
	 * Registers ann and opens her Settings as a signed-in buyer.
	 */
	private LooclSettingActivity buyerSettings() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		return settings(startSignedIn("ann@example.com", "secret1")).get();
	}

	/** A Facebook-only buyer (no email or password) started with its stored Facebook id. */
	private LooclSettingActivity facebookOnlySettings() throws Exception {
		// The account has a facebook_id and names but no email or password. The credential and
		// unlink tests depend on that.
		post("user/register", "facebook_id", "3003", "first_name", "Fay", "last_name", "Book");
		prefs().edit().putString("facebook_id", "3003").commit();
		// Welcome starts with only the stored Facebook id. The intent it starts is handed to
		// settings().
		Robolectric.buildActivity(LooclWelcomeActivity.class).setup();
		idle();
		return settings(next()).get();
	}

	private void facebookAccount(String id) {
		// Builds the account JSON by concatenation. An id of 2002 gives
		// {"id":"2002","first_name":"Ann","last_name":"Lee"}.
		System.setProperty("loocl.facebook.account", "{\"id\":\"" + id + "\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
	}

	private JSONObject login(String email, String psd) throws Exception {
		return post("user/login", "email", email, "password", psd);
	}

	private int image(LooclSettingActivity s, int id) {
		// Returns the drawable's resource id, so tests compare it with R.drawable constants.
		return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Opens the credentials dialog from the password field, fills it (null skips a field) and presses its first button. */
	private void credentials(LooclSettingActivity s, String email, String old, String psd, String confirm) {
		s.findViewById(R.id.fake_psd_layout).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A null email or old password leaves that dialog field untouched. The two password fields
		// are always filled.
		if (email != null)
			((EditText) d.findViewById(R.id.email)).setText(email);
		if (old != null)
			((EditText) d.findViewById(R.id.old_psd)).setText(old);
		((EditText) d.findViewById(R.id.psd)).setText(psd);
		((EditText) d.findViewById(R.id.confirm_psd)).setText(confirm);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void namesHomeRangeAndSwitchAreSavedOnLeaving() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		ActivityController<LooclSettingActivity> c = settings(startSignedIn("ann@example.com", "secret1"));
		LooclSettingActivity s = c.get();
		((EditText) s.findViewById(R.id.first_name_value)).setText("Anna");
		((EditText) s.findViewById(R.id.last_name_value)).setText("Leigh");
		// The home field opens the postcode list. The settings controller is paused while that
		// list runs.
		s.findViewById(R.id.home_value).performClick();
		c.pause();
		LooclSelectPostcodeActivity p = Robolectric.buildActivity(LooclSelectPostcodeActivity.class, next()).setup().get();
		idle();
		ListView list = (ListView) p.findViewById(R.id.list);
		// Row 2 is read before the click so its text, postcode and id can be checked later.
		LooclDataStructure.PostcodeItem row = (LooclDataStructure.PostcodeItem) list.getItemAtPosition(2);
		list.performItemClick(null, 2, 0);
		assertTrue(p.isFinishing());
		// On resume, Settings shows the picked row as "text, postcode", for example "Pyrmont,
		// 2009".
		c.resume();
		assertEquals(row.text + ", " + row.postcode, ((TextView) s.findViewById(R.id.home_value)).getText().toString());
		click(s, R.id.km5);
		assertEquals(R.drawable.km_highlight5, image(s, R.id.km5));
		// Turning the switch off is saved as max_notifications "0".
		click(s, R.id.notification_switch);
		assertEquals(R.drawable.switch_off, image(s, R.id.notification_switch));
		// The location button leaves Settings and saves, so the server posts below see the new
		// values.
		click(s, R.id.location);
		assertEquals("Profile data updated.", ShadowToast.getTextOfLatestToast());
		assertEquals(LooclBuyerDealMainActivity.class.getName(), nextName());
		JSONObject u = login("ann@example.com", "secret1");
		assertEquals("Anna", u.getString("first_name"));
		assertEquals("Leigh", u.getString("last_name"));
		assertEquals(row.id, u.getString("location_id"));
		assertEquals("5", u.getString("notification_range"));
		assertEquals("0", u.getString("max_notifications"));
	}

	@Test
	public void switchedOffNotificationsStayOffWhenOtherFieldsAreSaved() throws Exception {
		String token = registerBuyer("ann@example.com", "secret1").getString("access_token");
		// The server already holds max_notifications "0" before Settings opens. The switch must
		// show off, and a save of another field must keep that 0.
		post("user/update_profile", "access_token", token, "first_name", "Ann", "last_name", "Lee", "max_notifications", "0");
		LooclSettingActivity s = settings(startSignedIn("ann@example.com", "secret1")).get();
		assertEquals(R.drawable.switch_off, image(s, R.id.notification_switch));
		((EditText) s.findViewById(R.id.last_name_value)).setText("Leigh");
		click(s, R.id.location);
		JSONObject u = login("ann@example.com", "secret1");
		assertEquals("Leigh", u.getString("last_name"));
		assertEquals("0", u.getString("max_notifications"));
	}

	@Test
	public void failedSaveLeavesAnywayAndRetriesTwentySecondsLater() throws Exception {
		LooclSettingActivity s = buyerSettings();
		String token = prefs().getString("access_token", "");
		// An unusable token makes the save fail, while the real token is kept for the retry.
		prefs().edit().putString("access_token", "expired").commit();
		((EditText) s.findViewById(R.id.first_name_value)).setText("Anna");
		// The heart button still leaves even though the save is refused. The pending flag is set
		// and the server keeps Ann.
		click(s, R.id.heart);
		assertEquals(LooclBuyerStoreMainActivity.class.getName(), nextName());
		assertTrue(prefs().getBoolean("seller_info_need_to_update", false));
		assertEquals("Ann", login("ann@example.com", "secret1").getString("first_name"));
		prefs().edit().putString("access_token", token).commit();
		// Runs twenty seconds of main-looper time, which is when the retry is due. After it, the
		// server has Anna and the flag is cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("Anna", login("ann@example.com", "secret1").getString("first_name"));
		assertFalse(prefs().getBoolean("seller_info_need_to_update", true));
	}

	@Test
	public void facebookLinkedThenUnlinked() throws Exception {
		LooclSettingActivity s = buyerSettings();
		facebookAccount("2002");
		// Linking stores the id from the property and shows the disconnect image. It reaches the
		// server only after the save at 598.
		click(s, R.id.fb_switch);
		assertEquals(R.drawable.button_disconnect, image(s, R.id.fb_switch));
		assertEquals("2002", prefs().getString("facebook_id", ""));
		click(s, R.id.location);
		assertEquals("Profile data updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("ann@example.com", post("user/login", "facebook_id", "2002").getString("email"));

		s = settings(startSignedIn("ann@example.com", "secret1")).get();
		assertEquals(R.drawable.button_disconnect, image(s, R.id.fb_switch));
		// Unlinking and saving makes a login by facebook_id 2002 return status "error".
		click(s, R.id.fb_switch);
		assertEquals(R.drawable.button_connectfb, image(s, R.id.fb_switch));
		click(s, R.id.location);
		assertEquals("error", post("user/login", "facebook_id", "2002").getString("status"));
	}

	@Test
	public void facebookOnlyAccountKeepsItsLinkAndATakenFacebookIsRefused() throws Exception {
		LooclSettingActivity s = facebookOnlySettings();
		// A Facebook-only account is refused unlinking, and the disconnect image stays.
		click(s, R.id.fb_switch);
		assertEquals("You are not allowed to unlink your Facebook account without setting an email and password.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_disconnect, image(s, R.id.fb_switch));
		// Becoming a seller also needs an email and password, so no screen is started.
		click(s, R.id.switch_mode2);
		assertEquals("With upgrading to be a seller, please provide your email address as username and a valid password.", ShadowToast.getTextOfLatestToast());
		assertNull(next());

		// The next sign-in starts from empty preferences.
		prefs().edit().clear().commit();
		s = buyerSettings();
		facebookAccount("3003");
		// Id 3003 already belongs to the Facebook-only account, so linking is refused and the
		// stored facebook_id stays empty.
		click(s, R.id.fb_switch);
		assertEquals("This Facebook account has been used by another user. Please use another Facebook account instead.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_connectfb, image(s, R.id.fb_switch));
		assertEquals("", prefs().getString("facebook_id", "x"));
	}

	@Test
	public void facebookOnlyAccountSetsEmailAndPassword() throws Exception {
		LooclSettingActivity s = facebookOnlySettings();
		// Without an existing password the old-password field is skipped, and the new email
		// becomes both the account name and the stored username.
		credentials(s, "fay@example.com", null, "secret3", "secret3");
		assertEquals("fay@example.com", ((EditText) s.findViewById(R.id.account_name)).getText().toString());
		assertEquals("fay@example.com", prefs().getString("username", ""));
		assertEquals("Fay", login("fay@example.com", "secret3").getString("first_name"));
	}

	@Test
	public void emailAndPasswordChanged() throws Exception {
		LooclSettingActivity s = buyerSettings();
		// Changing both the email and the password leaves the old login failing.
		credentials(s, "annie@example.com", "secret1", "secret9", "secret9");
		assertEquals("annie@example.com", ((EditText) s.findViewById(R.id.account_name)).getText().toString());
		assertEquals("Ann", login("annie@example.com", "secret9").getString("first_name"));
		assertEquals("error", login("ann@example.com", "secret1").getString("status"));
	}

	@Test
	public void credentialMistakesAreRefused() throws Exception {
		LooclSettingActivity s = facebookOnlySettings();
		// Mismatched passwords are refused before anything is stored, so username stays "".
		credentials(s, "fay@example.com", null, "secret3", "secret4");
		assertEquals("Password doesn't match the confirm password field.", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("username", "x"));

		prefs().edit().clear().commit();
		// bob's email is taken, which the last attempt below runs into.
		registerBuyer("bob@example.com", "secret2");
		s = buyerSettings();
		// Six characters is the minimum, so a five-character password is refused.
		credentials(s, null, "secret1", "short", "short");
		assertEquals("Password must be at least 6 characters.", ShadowToast.getTextOfLatestToast());
		// A wrong old password and then a taken email both fail with the same toast. Afterwards
		// username and the old login are unchanged.
		credentials(s, null, "wrong-one", "secret9", "secret9");
		assertEquals("An error occurred during updating credentials. Please try again later.", ShadowToast.getTextOfLatestToast());
		credentials(s, "bob@example.com", "secret1", "secret9", "secret9");
		assertEquals("An error occurred during updating credentials. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertEquals("ann@example.com", prefs().getString("username", ""));
		assertEquals("ok", login("ann@example.com", "secret1").getString("status"));
	}

	@Test
	public void sellerSwitchesToBuyerModeAndBack() throws Exception {
		registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21);
		LooclSettingActivity s = settings(startSignedIn("sam@example.com", "secret2")).get();
		// A seller's Settings offers the switch-to-buyer image and hides the range row.
		assertEquals(R.drawable.button_switchbuyer, image(s, R.id.switch_mode));
		assertEquals(View.GONE, s.findViewById(R.id.range_layout).getVisibility());
		click(s, R.id.switch_mode);
		Intent buyer = next();
		assertEquals(LooclBuyerDealMainActivity.class.getName(), buyer.getComponent().getClassName());
		// Switching to buyer mode sets LoginPage to "0". Switching back at 683 sets it to "1".
		assertEquals("0", prefs().getString("LoginPage", ""));

		s = settings(buyer).get();
		// A seller in buyer mode sees switch_mode rather than switch_mode2.
		assertEquals(View.VISIBLE, s.findViewById(R.id.switch_mode).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.switch_mode2).getVisibility());
		click(s, R.id.switch_mode);
		assertEquals(LooclSellerDealMainActivity.class.getName(), nextName());
		assertEquals("1", prefs().getString("LoginPage", ""));
	}

	@Test
	public void buyerStartsBecomingASeller() throws Exception {
		LooclSettingActivity s = buyerSettings();
		// A plain buyer has no switch_mode. switch_mode2 opens the first store page and sets
		// buyerToSeller.
		assertEquals(View.GONE, s.findViewById(R.id.switch_mode).getVisibility());
		click(s, R.id.switch_mode2);
		assertEquals(LooclSellerPage1Activity.class.getName(), nextName());
		assertTrue(prefs().getBoolean("buyerToSeller", false));
	}

	@Test
	public void logOutClearsTheAccountAndTheNextStartDoesNotLogIn() throws Exception {
		LooclSettingActivity s = buyerSettings();
		String token = prefs().getString("access_token", "");
		// Logging out opens Welcome and empties the stored username, token and first name.
		click(s, R.id.bottom_layout);
		Intent welcome = next();
		assertEquals(LooclWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertEquals("", prefs().getString("username", "x"));
		assertEquals("", prefs().getString("access_token", "x"));
		assertEquals("", prefs().getString("first_name", "x"));
		// The old token is refused by the server after logging out.
		assertEquals("error", post("user/update_credentials", "access_token", token, "email", "ann@example.com",
				"old_password", "secret1", "new_password", "secret1").getString("status"));
		Robolectric.buildActivity(LooclWelcomeActivity.class, welcome).setup();
		idle();
		// A Welcome built from the logout intent starts no screen and resets from_logout to false.
		assertNull(next());
		assertFalse(prefs().getBoolean("from_logout", true));
	}

	@Test
	public void logOutRefusedShowsTheServersMessage() throws Exception {
		LooclSettingActivity s = buyerSettings();
		// The server ends the session first, so the logout click gets a refusal. Its message is
		// shown, nothing starts, and the stored username stays.
		post("user/logout", "access_token", prefs().getString("access_token", ""));
		click(s, R.id.bottom_layout);
		assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
		assertNull(next());
		assertEquals("ann@example.com", prefs().getString("username", ""));
	}
}
