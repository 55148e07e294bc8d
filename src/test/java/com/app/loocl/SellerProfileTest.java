/*
 * Drives the seller profile screen with Robolectric. Each test signs a seller in, reaches the
 * profile through profile(), edits it, and then reads the seller back with a fresh user/login post
 * through store(). The map and image tests move between the profile and the screen it opens by
 * pausing and resuming one ActivityController, so the profile takes back what that screen
 * returned. The Media provider is registered under the "media" authority before the image button
 * is clicked, so the picker's provider call gets an answer. Shared preferences hold the access
 * token, the store image keys and the pending-update flag, and the assertions read them.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

/** The seller profile screen: edit the store and save it on leaving. */
public class SellerProfileTest extends LooclTestCase {

	/** Signs the seller in and opens the profile as the app does: the seller deal list's man button. */
	private ActivityController<LooclSellerProfileActivity> profile() throws Exception {
		// The seller starts as Sam's Shoes at -33.87, 151.21. The refused-save test checks that
		// this name is still stored after a failed update.
		registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21);
		LooclSellerDealMainActivity main = Robolectric.buildActivity(LooclSellerDealMainActivity.class,
				startSignedIn("sam@example.com", "secret2")).setup().get();
		// idle() runs the deal list's pending work before its man button is clicked.
		idle();
		main.findViewById(R.id.man).performClick();
		// The profile is built from the intent the man button started. setup() takes it through
		// create, start and resume, and idle() lets its loading finish before a test touches it.
		ActivityController<LooclSellerProfileActivity> c = Robolectric.buildActivity(LooclSellerProfileActivity.class, next()).setup();
		idle();
		return c;
	}

	/**
	 * Logs in again on every call, so each assertion sees what the server holds now, not what the
	 * screen shows.
	 */
	private JSONObject store() throws Exception {
		return post("user/login", "email", "sam@example.com", "password", "secret2").getJSONObject("seller");
	}

	/** Stands in for the phone's media provider, which scans the camera's output file when the picker opens. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining provider operations return null or 0. Only call takes part in the picker
		 * flow.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void storeEditedAndSavedOnLeaving() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS on, the map icon opens the map screen. With GPS and network both off, a later
		// test expects a toast instead.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<LooclSellerProfileActivity> c = profile();
		LooclSellerProfileActivity p = c.get();
		type(p, R.id.store_name_value, "Sam's Boots");
		type(p, R.id.phone_number_value, "0299998888");
		type(p, R.id.location_value, "2 Harris St, Pyrmont");
		click(p, R.id.map_icon);
		// The profile is paused while the map screen runs and resumed at step 116, so the pin
		// confirmed there reaches it.
		c.pause();
		LooclSellerPage3MapActivity map = Robolectric.buildActivity(LooclSellerPage3MapActivity.class, next()).setup().get();
		idle();
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap()
				.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.8697, 151.1944), 17));
		// Lets the camera move settle before Confirm reads the map's centre. That centre is why
		// the stored location later reads -33.8697, 151.1944 within 1e-6.
		idle();
		click(map, R.id.confirm_text);
		// Confirm closes the map screen.
		assertTrue(map.isFinishing());
		c.resume();
		// This category is saved as health_and_beauty, as asserted below.
		click(p, R.id.health);

		Robolectric.setupContentProvider(Media.class, "media");
		click(p, R.id.img);
		// The picker was started for a result. receiveResult is handed this same intent so the
		// result reaches the profile's pending request.
		Intent chooser = shadowOf(p).getNextStartedActivityForResult().intent;
		// the camera hands back its picture as the result's "data" bitmap
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		// The pin button saves and leaves. Success shows the toast and opens the seller deal list.
		click(p, R.id.pin);
		assertEquals("Profile data updated.", ShadowToast.getTextOfLatestToast());
		assertEquals(LooclSellerDealMainActivity.class.getName(), nextName());
		JSONObject s = store();
		assertEquals("Sam's Boots", s.getString("store_name"));
		assertEquals("0299998888", s.getString("phone_number"));
		assertEquals("2 Harris St, Pyrmont", s.getString("address"));
		assertEquals(-33.8697, s.getJSONObject("location").getDouble("latitude"), 1e-6);
		assertEquals(151.1944, s.getJSONObject("location").getDouble("longitude"), 1e-6);
		assertEquals("health_and_beauty", s.getString("products_category"));
		assertFalse(s.getString("image_storefront").isEmpty());
		// The defaults differ ("" and "x"), so the check fails if the per-id key is missing. The
		// per-id key is built from the store's id, for example seller_store_img_5 for id 5.
		assertEquals(prefs().getString("seller_store_img", ""), prefs().getString("seller_store_img_" + s.getInt("id"), "x"));
	}

	@Test
	public void cameraResultWithoutUriOrThumbnailReadsTheCameraFile() throws Exception {
		LooclSellerProfileActivity p = profile().get();
		String before = prefs().getString("seller_store_img", "");
		Robolectric.setupContentProvider(Media.class, "media");
		click(p, R.id.img);
		Intent chooser = shadowOf(p).getNextStartedActivityForResult().intent;
		// the camera wrote no picture: the store image stays as it was
		File photo = new File(Environment.getExternalStorageDirectory(), "loocltemp.png");
		// Removes any file an earlier run left, so the first empty result finds no camera file.
		photo.delete();
		// An OK result with no data and no file must leave the store image unchanged.
		shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertEquals(before, prefs().getString("seller_store_img", ""));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Writes a 40x30 PNG to the path the camera would use. The second empty result then
			// reads it and changes the image.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertNotEquals(before, prefs().getString("seller_store_img", ""));
	}

	@Test
	public void choosingFoodAloneIsSaved() throws Exception {
		LooclSellerProfileActivity p = profile().get();
		click(p, R.id.food);
		// Only the category was changed, yet the save still goes through and stores
		// food_and_beverage.
		click(p, R.id.pin);
		assertEquals("Profile data updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("food_and_beverage", store().getString("products_category"));
	}

	@Test
	public void mapNeedsGpsAndARefusedSaveAsksAndRetriesNextVisit() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both location providers off, the map icon shows a toast and starts nothing.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LooclSellerProfileActivity p = profile().get();
		click(p, R.id.map_icon);
		assertEquals("Please turn on your gps location services to use this feature.", ShadowToast.getTextOfLatestToast());
		assertNull(next());

		String token = prefs().getString("access_token", "");
		// An unusable token makes the next update fail, while the real token is kept for later.
		prefs().edit().putString("access_token", "expired").commit();
		type(p, R.id.store_name_value, "Sam's Boots");
		// Leaving through the setting button tries to save. The failure shows the Update Error
		// dialog.
		click(p, R.id.setting);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Error", shadowOf(d).getTitle().toString());
		// The negative button keeps the seller on the profile, so nothing is started.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(next());
		click(p, R.id.setting);
		// The positive button goes on to Settings anyway, sets seller_info_need_to_update, and
		// leaves the server at the old name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = next();
		assertEquals(LooclSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(prefs().getBoolean("seller_info_need_to_update", false));
		assertEquals("Sam's Shoes", store().getString("store_name"));

		// back to the profile from Settings: it saves again though nothing was edited
		prefs().edit().putString("access_token", token).commit();
		// The man button in Settings opens a new profile instance.
		click(Robolectric.buildActivity(LooclSettingActivity.class, settings).setup().get(), R.id.man);
		p = Robolectric.buildActivity(LooclSellerProfileActivity.class, next()).setup().get();
		idle();
		// With the real token back, this save stores Sam's Boots, the name typed on the earlier
		// instance.
		click(p, R.id.pin);
		assertEquals("Profile data updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("Sam's Boots", store().getString("store_name"));
	}
}
