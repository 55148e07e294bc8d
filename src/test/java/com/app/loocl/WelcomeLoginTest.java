/*
 * Checks the welcome screen's login dialog by email and by Facebook, the forgot-password dialog
 * and the terms page, with each test starting on a fresh welcome screen. welcome(), loginDialog()
 * and enter() chain so a test supplies only the account it registered and the fields it types. It
 * then reads the screen started next, the latest toast or the stored prefs. idle() after each
 * click lets queued work, such as Session's posted login, run before anything is checked.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

/** The welcome screen's jobs: log in by email or Facebook, forgot password, terms and conditions. */
public class WelcomeLoginTest extends LooclTestCase {

	private LooclWelcomeActivity welcome() {
		LooclWelcomeActivity a = Robolectric.buildActivity(LooclWelcomeActivity.class).setup().get();
		// Runs whatever the screen queued during setup before the test clicks anything.
		idle();
		return a;
	}

	private AlertDialog loginDialog(LooclWelcomeActivity a) {
		a.findViewById(R.id.login_img).performClick();
		idle();
		// The dialog is read as the latest one shown, so the click must come first.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent enter(String email, String psd) {
		AlertDialog d = loginDialog(welcome());
		((EditText) d.findViewById(R.id.email)).setText(email);
		((EditText) d.findViewById(R.id.psd)).setText(psd);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// null when the press started no screen, as for a refused login.
		return next();
	}

	@Test
	public void buyerLogsInToTheDealList() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		Intent next = enter("ann@example.com", "secret1");
		assertEquals(LooclBuyerDealMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("0", prefs().getString("LoginPage", ""));
		assertTrue(prefs().getString("access_token", "").length() > 0);
	}

	@Test
	public void sellerLogsInToTheSellerDealList() throws Exception {
		// A seller's login leads to the seller deal list and fills the store prefs, which a
		// buyer's does not.
		registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21);
		Intent next = enter("sam@example.com", "secret2");
		assertEquals(LooclSellerDealMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Sam's Shoes", prefs().getString("seller_store_name", ""));
		assertEquals("5", prefs().getString("seller_store_category", ""));
	}

	@Test
	public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		// Each call builds a new welcome screen, so the second refusal does not depend on state
		// left by the first.
		assertEquals(null, enter("ann@example.com", "wrong-one"));
		assertEquals("Incorrect email or password.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, enter("ann@example.com", ""));
		assertEquals("Please fill in all the required fields.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookAccountLogsIn() throws Exception {
		post("user/register", "facebook_id", "1001", "first_name", "Fay", "last_name", "Book", "facebook_detail", "{\"id\":\"1001\"}");
		// The id matches the registered facebook_id, so Session's posted login opens as that
		// account.
		System.setProperty("loocl.facebook.account", "{\"id\":\"1001\",\"first_name\":\"Fay\",\"last_name\":\"Book\"}");
		AlertDialog d = loginDialog(welcome());
		d.findViewById(R.id.login_with_fb).performClick();
		// The Facebook login runs only when the main looper is idled, so the next screen can't be
		// read before this.
		idle();
		Intent next = next();
		assertEquals(LooclBuyerDealMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", prefs().getString("facebook_id", ""));
	}

	private String forgot(String email) {
		AlertDialog login = loginDialog(welcome());
		login.findViewById(R.id.forgot_psd_text).performClick();
		idle();
		// The forgot dialog opens over the login dialog and is now the latest one shown.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.email)).setText(email);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void forgotPasswordForKnownUnknownAndInvalidEmails() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		assertEquals("Request received. Please check your mailbox for new password.", forgot("ann@example.com"));
		String unknown = forgot("nobody@example.com");
		// The unknown-address text only has to be non-empty and differ from the success text; when
		// the check fails, that text is given as the failure message.
		assertTrue(unknown, unknown.length() > 0 && !unknown.startsWith("Request received"));
		// A malformed address gets its own message, distinct from the unknown-address case.
		assertEquals("Please fill in a valid email address.", forgot("not-an-email"));
	}

	@Test
	public void termsAndConditionsOpen() {
		LooclWelcomeActivity a = welcome();
		a.findViewById(R.id.preview_text_layout).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = (WebView) d.findViewById(R.id.text);
		assertNotNull(page);
		// Only the URL the WebView last loaded is checked, an app asset, not the page content.
		assertEquals("file:///android_asset/terms_and_conditions.html", shadowOf(page).getLastLoadedUrl());
	}
}
