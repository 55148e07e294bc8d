package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.ILocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.os.IInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

/** Seller onboarding from the app's start: the store pages, the map pin, the store photo, then Register or Upgrade. */
public class SellerSignUpTest extends LooclTestCase {

	/** The host's geocoding service, as Robolectric lets a test set it: one known address, everything else unknown. */
	private void hostKnowsAddress(final String address, final double lat, final double lon) {
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, (IInterface) Proxy.newProxyInstance(
				ILocationManager.class.getClassLoader(), new Class<?>[] { ILocationManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("forwardGeocode")) {
						Address found = new Address(Locale.getDefault());
						found.setLatitude(lat);
						found.setLongitude(lon);
						boolean known = ((ForwardGeocodeRequest) args[0]).getLocationName().equals(address);
						((IGeocodeCallback) args[1]).onResults(known ? Collections.singletonList(found) : Collections.<Address>emptyList());
					}
					return null;
				}));
	}

	/** The host's media scanner, which MediaStore.scanFile asks about the camera's file: Uri (targetSdk 22): it knows no such file. */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Start -> Welcome2 -> sign up as a business -> the account form, sent. */
	private void accountForm(String email, String psd) {
		click(Robolectric.buildActivity(LooclWelcomeActivity.class).setup().get(), R.id.start_img);
		click(next(LooclWelcome2Activity.class), R.id.next_layout);
		click(next(LooclSignUpNewActivity.class), R.id.seller_layout);
		LooclSignUpNew2Activity form = next(LooclSignUpNew2Activity.class);
		assertEquals("Let's set you up as a person before we set you up as a business.",
				((TextView) form.findViewById(R.id.des)).getText().toString());
		type(form, R.id.email, email);
		type(form, R.id.confirm_email, email);
		type(form, R.id.password, psd);
		type(form, R.id.first_name, "Sam");
		type(form, R.id.last_name, "Shop");
		click(form, R.id.next_layout);
	}

	/** Page3's address typed, the map opened on it; returns the map screen. */
	private LooclSellerPage3MapActivity map(LooclSellerPage3Activity p3, String address) {
		type(p3, R.id.value, address);
		click(p3, R.id.map_icon);
		return next(LooclSellerPage3MapActivity.class);
	}

	/** The point under the map's centre pin. */
	private void assertPin(LooclSellerPage3MapActivity map, double lat, double lon) {
		LatLng at = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
		assertEquals(lat, at.latitude, 1e-9);
		assertEquals(lon, at.longitude, 1e-9);
	}

	/** Page1 .. Page4: the store's name, phone, an address the host geocodes (pin confirmed there), fashion. */
	private LooclSellerPage6Activity storePages() {
		hostKnowsAddress("1 George St, Sydney", -33.8615, 151.2100);
		LooclSellerPage1Activity p1 = next(LooclSellerPage1Activity.class);
		type(p1, R.id.value, "Sam's Shoes");
		click(p1, R.id.bottom_layout);
		LooclSellerPage2Activity p2 = next(LooclSellerPage2Activity.class);
		type(p2, R.id.value, "0291234567");
		click(p2, R.id.bottom_layout);
		LooclSellerPage3Activity p3 = next(LooclSellerPage3Activity.class);
		click(map(p3, "1 George St, Sydney"), R.id.confirm_text);
		click(p3, R.id.bottom_layout);
		LooclSellerPage4Activity p4 = next(LooclSellerPage4Activity.class);
		click(p4, R.id.fashion);
		click(p4, R.id.bottom_layout);
		return next(LooclSellerPage6Activity.class);
	}

	/** The store photo picked from the gallery: a real PNG file handed back as the chooser's result. */
	private void pickPhoto(LooclSellerPage6Activity p6) throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		click(p6, R.id.img);
		Intent chooser = shadowOf(p6).getNextStartedActivityForResult().intent;
		File png = new File(p6.getCacheDir(), "store.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(p6).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		idle();
	}

	/** Page6 sent; the welcome dialog's OK opens the seller deal list, which is returned. */
	private LooclSellerDealMainActivity finish(LooclSellerPage6Activity p6) {
		click(p6, R.id.bottom_layout);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome to Loocl!", shadowOf(welcome).getTitle());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return next(LooclSellerDealMainActivity.class);
	}

	@Test
	public void newSellerSignsUp() throws Exception {
		accountForm("sam@example.com", "secret2");
		pickRow(next(LooclSelectPostcodeActivity.class), "Pyrmont, 2009");
		LooclSellerPage6Activity p6 = storePages();
		pickPhoto(p6);
		finish(p6);
		String id = prefs().getString("seller_id", "");
		assertTrue(prefs().getString("seller_store_img_" + id, "").length() > 0);

		JSONObject store = post("user/login", "email", "sam@example.com", "password", "secret2").getJSONObject("seller");
		assertEquals(id, store.getString("id"));
		assertEquals("Sam's Shoes", store.getString("store_name"));
		assertEquals("0291234567", store.getString("phone_number"));
		assertEquals("fashion", store.getString("products_category"));
		assertEquals(-33.8615, store.getJSONObject("location").getDouble("latitude"), 1e-9);
		assertTrue(store.getString("image_storefront").length() > 0);
	}

	@Test
	public void storePhotoFromTheCamera() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		LooclSellerPage6Activity p6 = Robolectric.buildActivity(LooclSellerPage6Activity.class).setup().get();
		// A picked image that cannot be opened: the screen stays as it was.
		click(p6, R.id.img);
		shadowOf(p6).receiveResult(shadowOf(p6).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		idle();
		assertEquals("", prefs().getString("seller_store_img", ""));
		// The camera wrote its photo to the file it was given and hands back an empty result: that photo is the store's.
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "loocltemp.png"));
		click(p6, R.id.img);
		shadowOf(p6).receiveResult(shadowOf(p6).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		idle();
		assertTrue(prefs().getString("seller_store_img", "").length() > 0);
	}

	@Test
	public void buyerBecomesASeller() throws Exception {
		registerBuyer("ann@example.com", "secret1");
		accountForm("ann@example.com", "secret1");
		assertTrue(prefs().getBoolean("buyerToSeller", false));
		LooclSellerDealMainActivity deals = finish(storePages());
		assertEquals(false, prefs().getBoolean("buyerToSeller", true));
		// Settings opened from the seller list shows the seller's options: the seller bar, no range.
		click(deals, R.id.setting);
		LooclSettingActivity s = next(LooclSettingActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.navigation_bar2).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.range_layout).getVisibility());

		JSONObject login = post("user/login", "email", "ann@example.com", "password", "secret1");
		assertEquals("Ann", login.getString("first_name"));
		assertEquals(prefs().getString("seller_id", ""), login.getJSONObject("seller").getString("id"));
	}

	@Test
	public void storePagesRefuseMissingFieldsAndTheMapFollowsTheAddress() throws Exception {
		LooclSellerPage1Activity p1 = Robolectric.buildActivity(LooclSellerPage1Activity.class).setup().get();
		click(p1, R.id.bottom_layout);
		assertEquals("Please fill in the required field.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next());

		hostKnowsAddress("1 George St, Sydney", -33.8615, 151.2100);
		LooclSellerPage3Activity p3 = Robolectric.buildActivity(LooclSellerPage3Activity.class).setup().get();
		type(p3, R.id.value, "1 George St, Sydney");
		click(p3, R.id.bottom_layout);
		assertEquals("Please clarify your store's location by tapping the map icon.", ShadowToast.getTextOfLatestToast());
		LooclSellerPage3MapActivity map = map(p3, "1 George St, Sydney");
		assertPin(map, -33.8615, 151.2100);
		click(map, R.id.confirm_text);

		// An edited address the host cannot find: the map shows that address, not the old pin; the seller drags the map.
		map = map(p3, "9 Unknown Lane");
		assertEquals("9 Unknown Lane", ((TextView) map.findViewById(R.id.address_name)).getText().toString());
		GoogleMap g = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
		g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.88, 151.20), 17));
		idle();
		click(map, R.id.confirm_text);
		assertEquals("-33.88", prefs().getString("seller_store_lat", ""));

		// The same address again: the map opens on the saved pin.
		assertPin(map(p3, "9 Unknown Lane"), -33.88, 151.20);

		// Another unknown address, confirmed without moving the map: the camera's position is saved and Next goes on.
		map = map(p3, "7 Nowhere Rd");
		LatLng camera = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
		click(map, R.id.confirm_text);
		assertEquals(String.valueOf(camera.latitude), prefs().getString("seller_store_lat", ""));
		assertEquals(String.valueOf(camera.longitude), prefs().getString("seller_store_lon", ""));
		click(p3, R.id.bottom_layout);
		LooclSellerPage4Activity p4 = next(LooclSellerPage4Activity.class);
		click(p4, R.id.bottom_layout);
		assertEquals("Please select a category.", ShadowToast.getTextOfLatestToast());
	}
}
