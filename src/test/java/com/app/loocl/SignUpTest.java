/*
 * Drives buyer sign-up end to end: from the welcome screen through the three sign-up choices, then
 * the email form or Facebook, then a picked or typed suburb, to the buyer deal list. Each test
 * then checks the stored prefs and what a user/login post returns. choices() and emailForm() chain
 * clicks and next() so each test begins on the screen it needs. For Facebook, the test sets the
 * system property that Session reads as the signed-in account before the Facebook choice is
 * clicked.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;

/** Buyer sign-up from the app's start: by email (a suburb from the list or typed in) and by Facebook. */
public class SignUpTest extends LooclTestCase {

	/** Start -> Welcome2 -> the three sign-up choices. */
	private LooclSignUpNewActivity choices() {
		// Each step clicks a view, then takes the screen that click started from next(), so the
		// order here follows the order of screens.
		click(Robolectric.buildActivity(LooclWelcomeActivity.class).setup().get(), R.id.start_img);
		click(next(LooclWelcome2Activity.class), R.id.next_layout);
		return next(LooclSignUpNewActivity.class);
	}

	/** The email form filled in and sent. */
	private void send(LooclSignUpNew2Activity form, String email, String confirm, String psd, String first) {
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.confirm_email)).setText(confirm);
		((EditText) form.findViewById(R.id.password)).setText(psd);
		((EditText) form.findViewById(R.id.first_name)).setText(first);
		((EditText) form.findViewById(R.id.last_name)).setText("Lee");
		// Last name is fixed as "Lee", so the tests reach each rule by changing only the other
		// four fields.
		click(form, R.id.next_layout);
	}

	private LooclSignUpNew2Activity emailForm() {
		click(choices(), R.id.email_layout);
		return next(LooclSignUpNew2Activity.class);
	}

	@Test
	public void buyerSignsUpWithEmail() throws Exception {
		send(emailForm(), "ann@example.com", "ann@example.com", "secret1", "Ann");
		// Picking this row is what makes the later login reply carry location_name "Pyrmont".
		pickRow(next(LooclSelectPostcodeActivity.class), "Pyrmont, 2009");
		next(LooclBuyerDealMainActivity.class);
		assertTrue(prefs().getString("access_token", "").length() > 0);

		JSONObject login = post("user/login", "email", "ann@example.com", "password", "secret1");
		assertEquals("Ann", login.getString("first_name"));
		assertEquals("Pyrmont", login.getString("location_name"));
		// The next start logs in by itself with the stored email and password.
		Robolectric.buildActivity(LooclWelcomeActivity.class).setup();
		// No click reaches the new welcome screen; idle() lets its queued work run, and that work
		// alone must start the deal list.
		idle();
		assertEquals(LooclBuyerDealMainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void emailFormRules() throws Exception {
		// An account is made first so the last two sends can hit an email that is already taken.
		registerBuyer("taken@example.com", "secret1");
		LooclSignUpNew2Activity form = emailForm();
		// The same form is sent again after each refusal; here the empty first name trips the
		// required-fields check.
		send(form, "ann@example.com", "ann@example.com", "secret1", "");
		assertEquals("Please fill in all the required fields.", ShadowToast.getTextOfLatestToast());
		// "five5" has 5 characters, one short of the minimum of 6.
		send(form, "ann@example.com", "ann@example.com", "five5", "Ann");
		assertEquals("Password must be at least 6 characters.", ShadowToast.getTextOfLatestToast());
		// A confirm address that differs and an address with no "@" both get this toast, so the
		// message alone can't tell the two cases apart.
		send(form, "ann@example.com", "anne@example.com", "secret1", "Ann");
		assertEquals("Please confirm your email address.", ShadowToast.getTextOfLatestToast());
		send(form, "ann-example.com", "ann-example.com", "secret1", "Ann");
		assertEquals("Please confirm your email address.", ShadowToast.getTextOfLatestToast());
		// null means none of the four refused sends started a screen.
		assertEquals(null, next());
		// A taken email with another password; with its own password the account just logs in.
		send(form, "taken@example.com", "taken@example.com", "other-one", "Ann");
		assertEquals("Sorry, a user with this email address already exists. Please register with a different email address "
				+ "or enter as an existing user if you are already registered.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next());
		send(form, "taken@example.com", "taken@example.com", "secret1", "Ann");
		assertEquals(LooclBuyerDealMainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void buyerTypesASuburbInstead() throws Exception {
		send(emailForm(), "ann@example.com", "ann@example.com", "secret1", "Ann");
		// Pressing next with no row picked leads to the typed-suburb screen instead.
		click(next(LooclSelectPostcodeActivity.class), R.id.next_layout);
		LooclSuburbActivity suburb = next(LooclSuburbActivity.class);
		// An empty suburb is refused before anything is sent.
		click(suburb, R.id.next_layout);
		assertEquals("Please fill in the suburb field.", ShadowToast.getTextOfLatestToast());
		((EditText) suburb.findViewById(R.id.suburb)).setText("Newtown");
		click(suburb, R.id.next_layout);
		next(LooclBuyerDealMainActivity.class);
		assertEquals("ann@example.com", prefs().getString("username", ""));
		assertEquals("secret1", prefs().getString("psd", ""));
		// A typed suburb comes back from login in the postcode field, while a picked row shows up
		// as location_name.
		assertEquals("Newtown", post("user/login", "email", "ann@example.com", "password", "secret1").getString("postcode"));
	}

	@Test
	public void buyerSignsUpWithFacebook() throws Exception {
		// Session reads this property when its posted login runs, so id 2002 is what must reach
		// prefs and answer the login.
		System.setProperty("loocl.facebook.account", "{\"id\":\"2002\",\"first_name\":\"Fay\",\"last_name\":\"Book\"}");
		click(choices(), R.id.fb_layout);
		pickRow(next(LooclSelectPostcodeActivity.class), "Ultimo, 2007");
		next(LooclBuyerDealMainActivity.class);
		assertEquals("2002", prefs().getString("facebook_id", ""));

		JSONObject login = post("user/login", "facebook_id", "2002");
		assertEquals("Fay", login.getString("first_name"));
		assertEquals("Ultimo", login.getString("location_name"));
	}

	@Test
	public void existingFacebookAccountLogsStraightIn() throws Exception {
		// The account exists with location_id 3 before the app's Facebook login, so the row picked
		// below must not replace it.
		post("user/register", "facebook_id", "1001", "first_name", "Fay", "last_name", "Book", "location_id", "3");
		System.setProperty("loocl.facebook.account", "{\"id\":\"1001\",\"first_name\":\"Fay\",\"last_name\":\"Book\"}");
		click(choices(), R.id.fb_layout);
		LooclSelectPostcodeActivity select = next(LooclSelectPostcodeActivity.class);
		// Ultimo is picked, yet prefs end with the registered "3" and "Pyrmont, 2009", so the pick
		// gives way to the existing account.
		pickRow(select, "Ultimo, 2007");
		next(LooclBuyerDealMainActivity.class);
		// logged in: the account keeps its own location, no second account was made
		assertEquals("3", prefs().getString("postcode_id", ""));
		assertEquals("Pyrmont, 2009", prefs().getString("postcode_name", ""));
	}
}
