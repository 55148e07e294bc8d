/*
 * Walks a signed-in buyer from the deal list to the navigation screen for a favourite store's
 * current deal, then checks the address, the distance, the map's pin and line, and the
 * turn-by-turn list against the local server's directions reply. mapOfTheDeal creates the seller,
 * deal and favourite through direct posts, follows the screens in order and keeps the navigation
 * screen's controller in mapControl so tests can pause, resume or destroy it. What the map holds
 * is read by reflection through field and onMap. Tests set the GPS fix with here() and advance the
 * main looper with idleFor to reach the 40-second refreshes.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

/** Directions to a deal's store: the map with the pin, the route and the distance, and the turn-by-turn steps. */
public class DirectionsTest extends LooclTestCase {

	/**
	 * Set only by mapOfTheDeal; tests drive the navigation screen's lifecycle through it to check
	 * that paused or destroyed screens stop refreshing.
	 */
	private ActivityController<LooclBuyerNavigationActivity> mapControl;

	/** A buyer whose favourite store has a deal on now, from the app's start through the deal to its map. */
	private LooclBuyerNavigationActivity mapOfTheDeal() throws Exception {
		JSONObject seller = registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21);
		// The deal runs from 600 s before now to 3600 s after, so the app sees it as current.
		deal(seller, "25% off shoes", -600, 3600);
		String buyer = registerBuyer("ann@example.com", "secret1").getString("access_token");
		// The favourite is needed so the store, with its deal, is row 0 of the favourites page.
		post("favourites", "access_token", buyer, "seller_id", String.valueOf(seller.getInt("seller_identifier")));

		Robolectric.buildActivity(LooclBuyerDealMainActivity.class, startSignedIn("ann@example.com", "secret1")).setup().get()
				.findViewById(R.id.heart).performClick();
		ActivityController<LooclBuyerStoreMainActivity> page = Robolectric.buildActivity(LooclBuyerStoreMainActivity.class, next()).setup();
		idle();
		((ListView) page.get().findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent detail = next();
		assertEquals(LooclBuyerListDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Each screen is paused before the next one is built, as leaving it would do.
		page.pause();
		ActivityController<LooclBuyerListDetailActivity> deal = Robolectric.buildActivity(LooclBuyerListDetailActivity.class, detail).setup();
		idle();
		deal.get().findViewById(R.id.btm_layout).performClick();
		deal.pause();
		// Tapping btm_layout on the deal detail started the navigation screen; idling after setup
		// lets its location read and directions request finish before the caller checks anything.
		mapControl = Robolectric.buildActivity(LooclBuyerNavigationActivity.class, next()).setup();
		idle();
		return mapControl.get();
	}

	/** The map stand-in shows no view of what it holds, so what it keeps is read from its fields. */
	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones, and throws NoSuchFieldException when the name is absent.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private List<?> onMap(LooclBuyerNavigationActivity map, String what) throws Exception {
		// Finds the fragment at R.id.map, takes its map object and returns that object's list
		// field of the given name, such as "markers" or "polylines".
		return (List<?>) field(((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap(), what);
	}

	@Test
	public void directionsFromADealShowPinRouteDistanceAndSteps() throws Exception {
		// The fix is set before the screen is built, so its first directions request has an
		// origin.
		here(-33.87, 151.2);
		LooclBuyerNavigationActivity map = mapOfTheDeal();
		assertEquals("1 George St, Sydney", ((TextView) map.findViewById(R.id.top_address)).getText().toString());
		assertEquals("925m", ((TextView) map.findViewById(R.id.distant_text)).getText().toString());
		assertEquals(1, onMap(map, "markers").size());
		// Follows marker, then its options, then the title the pin was given.
		assertEquals("Sam's Shoes", field(field(onMap(map, "markers").get(0), "options"), "title"));
		assertEquals(1, onMap(map, "polylines").size());
		assertEquals(2, ((List<?>) field(field(onMap(map, "polylines").get(0), "options"), "points")).size());

		// The campus view opens the turn-by-turn list; next() picks up the intent it started.
		map.findViewById(R.id.campus).performClick();
		Intent steps = next();
		assertEquals(LooclBuyerTurnByTurnDirectionsActivity.class.getName(), steps.getComponent().getClassName());
		LooclBuyerTurnByTurnDirectionsActivity list = Robolectric.buildActivity(LooclBuyerTurnByTurnDirectionsActivity.class, steps).setup().get();
		idle();
		ListView rows = (ListView) list.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row.
		View step = rows.getAdapter().getView(0, null, rows);
		assertEquals("Walk east towards Sam's Shoes", ((TextView) step.findViewById(R.id.text)).getText().toString());
		assertEquals("923 m", ((TextView) step.findViewById(R.id.direction)).getText().toString());
	}

	@Test
	public void withoutAFixNoRouteIsFound() throws Exception {
		LooclBuyerNavigationActivity map = mapOfTheDeal();
		// With no here() call there is no fix, so the distance shows the placeholder and a toast
		// explains why; the store's pin is still drawn but no route line.
		assertEquals("---m", ((TextView) map.findViewById(R.id.distant_text)).getText().toString());
		assertEquals("There is no recommand direction between your location and this store. Please try again later.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, onMap(map, "markers").size());
		assertEquals(0, onMap(map, "polylines").size());
	}

	@Test
	public void routeAndStepsFollowTheBuyerEvery40Seconds() throws Exception {
		here(-33.87, 151.2);
		LooclBuyerNavigationActivity map = mapOfTheDeal();
		map.findViewById(R.id.campus).performClick();
		LooclBuyerTurnByTurnDirectionsActivity list = Robolectric.buildActivity(LooclBuyerTurnByTurnDirectionsActivity.class, next()).setup().get();
		idle();
		// After the fix moves, 45 s of looper time passes one 40-second refresh, so both the map
		// and the open steps list request directions again from the new origin.
		here(-33.8, 151.21);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertEquals("7.8km", ((TextView) map.findViewById(R.id.distant_text)).getText().toString());
		assertEquals(1, onMap(map, "markers").size());
		assertEquals(1, onMap(map, "polylines").size());
		ListView rows = (ListView) list.findViewById(R.id.list);
		View step = rows.getAdapter().getView(0, null, rows);
		assertEquals("Drive south towards Sam's Shoes", ((TextView) step.findViewById(R.id.text)).getText().toString());
		assertEquals("7.8 km", ((TextView) step.findViewById(R.id.direction)).getText().toString());
	}

	@Test
	public void leftMapAndStepsStopRefreshing() throws Exception {
		here(-33.87, 151.2);
		LooclBuyerNavigationActivity map = mapOfTheDeal();
		TextView distance = (TextView) map.findViewById(R.id.distant_text);
		// While paused, the map must not refresh: after 45 s the distance is unchanged and the
		// stored current_lon still holds the old fix's 151.2.
		mapControl.pause();
		here(-33.8, 151.21);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertEquals("925m", distance.getText().toString());
		assertEquals("151.2", prefs().getString("current_lon", ""));
		// Once resumed, 40 s is enough for the next refresh to use the moved fix.
		mapControl.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals("7.8km", distance.getText().toString());

		map.findViewById(R.id.campus).performClick();
		mapControl.pause();
		ActivityController<LooclBuyerTurnByTurnDirectionsActivity> steps = Robolectric.buildActivity(LooclBuyerTurnByTurnDirectionsActivity.class, next()).setup();
		// With the map destroyed, moving the fix back leaves its distance at 7.8km.
		mapControl.stop().destroy();
		here(-33.87, 151.2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertEquals("7.8km", distance.getText().toString());
		ListView rows = (ListView) steps.get().findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		steps.pause().stop().destroy();
		// An empty "steps" list written after the steps screen is destroyed must not reach its
		// adapter, which keeps its one row after 6 s.
		prefs().edit().putString("steps", "[]").commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void directionsServiceFailuresShowTheirToasts() throws Exception {
		here(-33.87, 151.2);
		// The directions URL points at a path the server does not serve, giving the fetch-error
		// toast; stopping the server then gives the connection toast at the next 40-second
		// refresh.
		System.setProperty("loocl.directions.url", base + "no/such/service");
		LooclBuyerNavigationActivity map = mapOfTheDeal();
		assertEquals("An error occurred during fetching directions. Please Try again later.", ShadowToast.getTextOfLatestToast());
		server.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals("Internet connection error. Please connect to 3G or WiFi to use this feature.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, onMap(map, "polylines").size());
	}
}
