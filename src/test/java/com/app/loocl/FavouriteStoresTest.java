/*
 * Tests the favourites page and the store screen against the local server. Each test creates
 * sellers, deals and a buyer's favourites through direct posts; favouritesPage then signs in
 * through the welcome screen and follows the deal list's heart to the page, keeping its controller
 * in pageControl. Rows are read through row(), which builds them from the adapter. The checks
 * cover which deal a row shows, the empty page and its visit report, opening and removing a store,
 * a destroyed store screen no longer updating, the per-store photo lookup, and the toasts shown
 * when removal or loading fails.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** The favourites page, a favourite store without a deal, and removing it. */
public class FavouriteStoresTest extends LooclTestCase {

	/**
	 * Set by favouritesPage; pausing it ends the page visit so the analytics report is sent.
	 */
	private ActivityController<LooclBuyerStoreMainActivity> pageControl;

	/** A store (seller id) with a deal going on now when dealName is not null. */
	private int store(String email, String name, double lat, String dealName) throws Exception {
		JSONObject seller = registerSeller(email, "secret2", name, lat, 151.21);
		// A null dealName leaves the store with no deal at all; otherwise its deal runs from 600 s
		// before now to 3600 s after.
		if (dealName != null)
			deal(seller, dealName, -600, 3600);
		// The seller id is what a favourite's seller_id refers to.
		return seller.getInt("seller_identifier");
	}

	/** The buyer's app from its start to the favourites page (the heart on the deal list). */
	private LooclBuyerStoreMainActivity favouritesPage(String email) throws Exception {
		Intent dealList = startSignedIn(email, "secret1");
		// The deal list's heart starts the favourites page; next() takes that intent off the
		// started list.
		Robolectric.buildActivity(LooclBuyerDealMainActivity.class, dealList).setup().get().findViewById(R.id.heart).performClick();
		Intent next = next();
		pageControl = Robolectric.buildActivity(LooclBuyerStoreMainActivity.class, next).setup();
		// Idling lets the page finish loading the favourites so its adapter is filled before it is
		// returned.
		idle();
		return pageControl.get();
	}

	private View row(LooclBuyerStoreMainActivity page, int i) {
		ListView list = (ListView) page.findViewById(R.id.list);
		// A null convertView builds a new row on each call, so a row read after a refresh shows
		// the adapter's current data.
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void favouritesPageListsTheDealOfTheDayAndAStoreWithoutDeal() throws Exception {
		JSONObject sam = registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21);
		// Sam gets one deal starting 2 h from now and one running now; Bo's only deal ended an
		// hour ago. The page must show Sam's current deal and count Bo as a store without a deal.
		deal(sam, "Free socks", 7200, 10800);
		deal(sam, "25% off shoes", -600, 3600);
		JSONObject bo = registerSeller("bo@example.com", "secret2", "Bo's Books", -33.88, 151.21);
		deal(bo, "10% off books", -7200, -3600);
		String buyer = registerBuyer("ann@example.com", "secret1").getString("access_token");
		post("favourites", "access_token", buyer, "seller_id", sam.getString("seller_identifier"));
		post("favourites", "access_token", buyer, "seller_id", bo.getString("seller_identifier"));

		LooclBuyerStoreMainActivity page = favouritesPage("ann@example.com");
		ListView list = (ListView) page.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// The store without a current deal is listed first, ahead of the store with one.
		View withoutDeal = row(page, 0), withDeal = row(page, 1);
		assertEquals("Bo's Books", text(withoutDeal, R.id.name));
		assertEquals(View.GONE, withoutDeal.findViewById(R.id.description).getVisibility());
		assertEquals("Sam's Shoes", text(withDeal, R.id.name));
		assertEquals("25% off shoes", text(withDeal, R.id.description));
		// The percentage text comes from the discount_amount of 25 that deal() posts.
		assertEquals("25% off", text(withDeal, R.id.percentage));
		assertEquals(View.GONE, page.findViewById(R.id.no_item_text).getVisibility());
	}

	@Test
	public void withoutFavouritesThePageShowsTheEmptyImageAndReportsTheVisit() throws Exception {
		store("sam@example.com", "Sam's Shoes", -33.87, "25% off shoes");
		registerBuyer("ann@example.com", "secret1");
		LooclBuyerStoreMainActivity page = favouritesPage("ann@example.com");
		assertEquals(0, ((ListView) page.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.no_item_text).getVisibility());
		// getCreatedFromResId tells which drawable resource the empty image was made from.
		assertEquals(R.drawable.empty_favourites, shadowOf(((ImageView) page.findViewById(R.id.no_item_img)).getDrawable()).getCreatedFromResId());

		// Leaving the page reports how long it was open.
		pageControl.pause();
		// Idling lets the visit report reach the server before lastAnalytics reads its records.
		idle();
		JSONObject visit = lastAnalytics("favourites");
		long opened = visit.getLong("opened_at");
		assertTrue(opened > 0 && visit.getLong("closed_at") >= opened);
	}

	@Test
	public void favouriteStoreWithoutDealOpensAndIsRemoved() throws Exception {
		int shoes = store("sam@example.com", "Sam's Shoes", -33.87, "25% off shoes");
		int books = store("bo@example.com", "Bo's Books", -33.88, null);
		String buyer = registerBuyer("ann@example.com", "secret1").getString("access_token");
		post("favourites", "access_token", buyer, "seller_id", String.valueOf(shoes));
		post("favourites", "access_token", buyer, "seller_id", String.valueOf(books));
		// The fix is 0.01° of latitude from Bo's store at -33.88 on the same longitude; at about
		// 111 km per degree that is about 1.1 km, the distance the store screen must show.
		here(-33.87, 151.21);

		LooclBuyerStoreMainActivity page = favouritesPage("ann@example.com");
		ListView list = (ListView) page.findViewById(R.id.list);
		// Row 0 is Bo's Books, which has no deal, so tapping it opens the store screen rather than
		// a deal detail.
		list.performItemClick(row(page, 0), 0, 0);
		Intent next = next();
		assertEquals(LooclBuyerFavouriteActivity.class.getName(), next.getComponent().getClassName());
		LooclBuyerFavouriteActivity store = Robolectric.buildActivity(LooclBuyerFavouriteActivity.class, next).setup().get();
		idle();
		assertEquals("Bo's Books", ((TextView) store.findViewById(R.id.title)).getText().toString());
		assertEquals("1 George St, Sydney", ((TextView) store.findViewById(R.id.address)).getText().toString());
		assertEquals("0291234567", ((TextView) store.findViewById(R.id.call)).getText().toString());
		assertEquals("1.1km", ((TextView) store.findViewById(R.id.distance)).getText().toString());

		// The bottom bar removes the store from the favourites, then hides itself.
		store.findViewById(R.id.bottom_layout).performClick();
		idle();
		assertEquals("This seller has been removed from your favourite list.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, store.findViewById(R.id.bottom_layout).getVisibility());
		// The stored favourites keep only Sam's id as a JSON array.
		assertEquals("[" + shoes + "]", prefs().getString("favourites", ""));
		// The server's own favourites/deals reply, asked with empty ids, must agree that only Sam
		// remains.
		JSONArray onServer = post("favourites/deals", "access_token", buyer, "ids", "").getJSONArray("sellers");
		assertEquals(1, onServer.length());
		assertEquals(shoes, onServer.getJSONObject(0).getInt("id"));

		// A refresh reloads the list from the server, which now holds one store.
		page.onRefresh();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Sam's Shoes", text(row(page, 0), R.id.name));
	}

	@Test
	public void aLeftStorePageNoLongerUpdatesItsDistance() throws Exception {
		int books = store("bo@example.com", "Bo's Books", -33.88, null);
		String buyer = registerBuyer("ann@example.com", "secret1").getString("access_token");
		post("favourites", "access_token", buyer, "seller_id", String.valueOf(books));
		here(-33.87, 151.21);
		LooclBuyerStoreMainActivity page = favouritesPage("ann@example.com");
		((ListView) page.findViewById(R.id.list)).performItemClick(null, 0, 0);
		ActivityController<LooclBuyerFavouriteActivity> store = Robolectric.buildActivity(LooclBuyerFavouriteActivity.class, next()).setup();
		idle();
		// The screen is destroyed, then its distance view is blanked by hand. After 61 s of looper
		// time it must still be blank, which shows that no update reaches a destroyed screen.
		store.pause().stop().destroy();
		TextView distance = (TextView) store.get().findViewById(R.id.distance);
		distance.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("", distance.getText().toString());
	}

	@Test
	public void aStoreWithoutPhotoDoesNotTakeAnotherStoresPhoto() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4×4 PNG, base64-encoded, becomes Bo's storefront photo.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Registered by a direct post because registerSeller sends no image_storefront.
		int books = post("user/register", "email", "bo@example.com", "password", "secret2", "seller", "1", "store_name", "Bo's Books",
				"phone_number", "0291234567", "address", "2 King St, Sydney", "latitude", "-33.88", "longitude", "151.21",
				"products_category", "fashion", "image_storefront", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))
				.getInt("seller_identifier");
		// The deal's id equals the other store's id: a row must look its photo up by its own store id.
		int shoes = store("sam@example.com", "Sam's Shoes", -33.87, "25% off shoes");
		String buyer = registerBuyer("ann@example.com", "secret1").getString("access_token");
		post("favourites", "access_token", buyer, "seller_id", String.valueOf(shoes));
		post("favourites", "access_token", buyer, "seller_id", String.valueOf(books));

		LooclBuyerStoreMainActivity page = favouritesPage("ann@example.com");
		// A second of looper time lets the rows' photos load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Bo's Books", text(row(page, 0), R.id.name));
		assertTrue(((ImageView) row(page, 0).findViewById(R.id.img)).getDrawable() != null);
		assertEquals("Sam's Shoes", text(row(page, 1), R.id.name));
		// Sam's row must have no drawable, although its deal id matches Bo's store id.
		assertEquals(null, ((ImageView) row(page, 1).findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void removalRefusedOrOfflineKeepsTheStore() throws Exception {
		int books = store("bo@example.com", "Bo's Books", -33.88, null);
		String buyer = registerBuyer("ann@example.com", "secret1").getString("access_token");
		post("favourites", "access_token", buyer, "seller_id", String.valueOf(books));
		LooclBuyerStoreMainActivity page = favouritesPage("ann@example.com");
		ListView list = (ListView) page.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		LooclBuyerFavouriteActivity store = Robolectric.buildActivity(LooclBuyerFavouriteActivity.class,
				next()).setup().get();
		idle();

		// Logging the stored token out on the server makes the app's removal request fail.
		post("user/logout", "access_token", prefs().getString("access_token", ""));
		store.findViewById(R.id.bottom_layout).performClick();
		idle();
		assertEquals("Error occurred during deleting this seller from your favourite list. Please Try again later.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, store.findViewById(R.id.bottom_layout).getVisibility());
		// After the refused removal the stored favourites still hold Bo's id, and the bar stays
		// visible.
		assertEquals("[" + books + "]", prefs().getString("favourites", ""));

		// With the server down, a refresh shows the connection toast but keeps the existing row
		// and keeps the empty-page text hidden.
		server.stop();
		page.onRefresh();
		idle();
		assertEquals("Internet connection error. Please connect to 3G or WiFi to use this feature.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, page.findViewById(R.id.no_item_text).getVisibility());
	}
}
