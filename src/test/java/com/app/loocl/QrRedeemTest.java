/*
 * Robolectric tests that take a buyer from sign-in through claiming a deal, opening the barcode
 * scanner and feeding it a synthetic camera frame with a QR code, then check the dialogs, toasts,
 * share intents and server records that follow. liveDeal must run first, since it fills seller and
 * dealId. claimDeal fills detail, which openScanner needs to click the claimed badge. openScanner
 * fills scannerControl and raises the preview surface, so that show can read the camera's preview
 * size and push a frame into it.
 */
package com.app.loocl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/** Redeeming a claimed deal by scanning the store's QR code, from the app's start. */
public class QrRedeemTest extends LooclTestCase {

	private JSONObject seller;
	private int dealId;
	/**
	 * Kept as a controller rather than an activity so openScanner can click its claimed badge each
	 * time and the first test can pause it to get its analytics report.
	 */
	private ActivityController<LooclBuyerListDetailActivity> detail;
	/**
	 * Kept so a test can drive the scanner through pause, stop, restart and resume and watch the
	 * camera being released and reopened.
	 */
	private ActivityController<BarcodeScannerActivity> scannerControl;

	/** A store with a deal live for the next hour; the seller's register reply is kept (qr_code, access_token). */
	private void liveDeal(boolean limit) throws Exception {
		seller = registerSeller("sam@example.com", "secret2", "Sam's Shoes", -33.87, 151.21);
		// Unix seconds: the deal started ten minutes ago and ends in an hour, so it is live when
		// the buyer claims it.
		long now = System.currentTimeMillis() / 1000;
		// With limit true the deal allows one redemption per customer, which the last test depends
		// on; the all-zero recurring_days gives no weekly repeat.
		dealId = post("deals", "access_token", seller.getString("access_token"), "type", "single", "name", "Blue shoes",
				"item_name", "Blue shoes", "original_price", "80", "discount_amount", "25", "discount_type", "%",
				"limit", limit ? "1" : "0", "start_time", String.valueOf(now - 600), "end_time", String.valueOf(now + 3600),
				"recurring_days", "0000000").getInt("id");
	}

	/** The buyer starts the app near the store, opens the deal from the list and claims it on the detail screen. */
	private LooclBuyerListDetailActivity claimDeal() throws Exception {
		// Same coordinates as the store registered in liveDeal; the click below opens list row 0.
		here(-33.87, 151.21);
		Intent list = startSignedIn("ann@example.com", "secret1");
		LooclBuyerDealMainActivity deals = Robolectric.buildActivity(LooclBuyerDealMainActivity.class, list).setup().get();
		idle();
		shadowOf((ListView) deals.findViewById(R.id.list)).performItemClick(0);
		// next() is taken as the intent the row click started, and the detail screen is built from
		// it.
		detail = Robolectric.buildActivity(LooclBuyerListDetailActivity.class, next()).setup();
		idle();
		detail.get().findViewById(R.id.claim).performClick();
		idle();
		return detail.get();
	}

	/** The claimed badge opens the scanner; the host then brings up its preview surface. */
	private BarcodeScannerActivity openScanner() {
		detail.get().findViewById(R.id.claimed).performClick();
		scannerControl = Robolectric.buildActivity(BarcodeScannerActivity.class, next()).setup();
		return surface(scannerControl.get());
	}

	/** The host brings up the surface of the scanner's camera preview. */
	private BarcodeScannerActivity surface(BarcodeScannerActivity scanner) {
		FrameLayout frame = (FrameLayout) scanner.findViewById(R.id.activity_barcode_scanner_frame_layout_camera_preview);
		// The fake holder does not fire its callbacks by itself, so each one is told the surface
		// exists and then a 480x640 change is emitted by hand.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
		return scanner;
	}

	private Camera camera(BarcodeScannerActivity scanner) {
		// Read by reflection each time because the scanner opens a new Camera after a restart, so
		// callers must not keep an old one unless they mean to.
		return ReflectionHelpers.getField(scanner, "mCamera");
	}

	/** The camera delivers one preview frame (Y800, the preview's size) showing the QR code of text. */
	private void show(BarcodeScannerActivity scanner, String text) throws Exception {
		// The frame has to match the preview size the camera reports. Y800 is one 8-bit luma byte
		// per pixel, width times height bytes.
		Camera.Size size = camera(scanner).getParameters().getPreviewSize();
		// A square code half the preview height on a side; for a 640x480 preview that is 240x240,
		// placed at left 200 and top 120 by the next lines.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
		byte[] y = new byte[size.width * size.height];
		// Every pixel starts white (255); only dark modules are written as 0.
		Arrays.fill(y, (byte) 255);
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int r = 0; r < code.getHeight(); r++)
			for (int c = 0; c < code.getWidth(); c++)
				if (code.get(c, r))
					y[(top + r) * size.width + left + c] = 0;
		// The shadow camera hands the bytes to the scanner's preview callback, and idle lets the
		// work that follows the scan run before the asserts.
		shadowOf(camera(scanner)).invokePreviewCallback(y);
		idle();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void storesCodeRedeemsTheDealAndOffersSharing() throws Exception {
		// No per-customer limit, so the same buyer can redeem three times in this test.
		liveDeal(false);
		// The facebook_id matches the id in the account property set further down, which lets the
		// final share go through.
		post("user/register", "email", "ann@example.com", "password", "secret1", "first_name", "Ann", "last_name", "Lee",
				"facebook_id", "1001");
		assertEquals(View.VISIBLE, claimDeal().findViewById(R.id.claimed).getVisibility());

		BarcodeScannerActivity scanner = openScanner();
		show(scanner, seller.getString("qr_code"));
		assertEquals("Success! Deal redeemed: Blue shoes. Please show this screen to the store owner before continuing.",
				shadowOf(dialog()).getMessage().toString());
		// The negative button ends the redemption without sharing and finishes the scanner.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(scanner.isFinishing());

		// A fake mail app is registered for plain-text ACTION_SEND, so the share option has a
		// target and the chooser's wrapped intent names its package.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		scanner = openScanner();
		show(scanner, seller.getString("qr_code"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Share Options", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(scanner).getNextStartedActivityForResult().intent;
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", target.getPackage());
		assertEquals("I just found a great deal using Loocl: Blue shoes at Sam's Shoes. Download Loocl at your App store to save today.\n",
				target.getStringExtra(Intent.EXTRA_TEXT));

		// Second round: with a Facebook account in this property, the first positive press opens
		// share options and the second posts, confirmed by the toast.
		System.setProperty("loocl.facebook.account", "{\"id\":\"1001\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
		scanner = openScanner();
		show(scanner, seller.getString("qr_code"));
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals("You shared this post.", ShadowToast.getTextOfLatestToast());
		assertTrue(scanner.isFinishing());

		// Three scans, three redemption records on the server.
		assertEquals(3, new JSONArray(server.records("redemptions")).length());
		// Pausing the detail screen makes it report deal_details; both counters read "1" after the
		// three scans.
		detail.pause();
		idle();
		JSONObject report = lastAnalytics("deal_details");
		assertEquals("1", report.getString("redeem_pressed"));
		assertEquals("1", report.getString("actually_redeemed"));
	}

	@Test
	public void otherSellersCodeIsRefusedAndUnknownCodeKeepsScanning() throws Exception {
		liveDeal(false);
		registerBuyer("ann@example.com", "secret1");
		String other = registerSeller("bob@example.com", "secret3", "Bob's Bikes", -33.80, 151.10).getString("qr_code");
		claimDeal();

		BarcodeScannerActivity scanner = openScanner();
		// Bob's code is a real store code for another seller, so the scan is answered with a
		// mismatch dialog, not the invalid-code toast.
		show(scanner, other);
		assertEquals("This QR code does not match the seller offering this deal.", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(scanner.isFinishing());

		scanner = openScanner();
		show(scanner, "NOT-A-STORE-CODE");
		assertEquals("Sorry, this QRCode is invalid.", ShadowToast.getTextOfLatestToast());
		// An unknown code stops the preview; after three seconds of looper time it is running
		// again, and the same scanner can still redeem the right code.
		assertTrue(!shadowOf(camera(scanner)).isPreviewing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(camera(scanner)).isPreviewing());
		show(scanner, seller.getString("qr_code"));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Success! Deal redeemed: Blue shoes."));
	}

	@Test
	public void leavingTheScannerReleasesTheCameraUntilItComesBack() throws Exception {
		liveDeal(false);
		registerBuyer("ann@example.com", "secret1");
		claimDeal();
		BarcodeScannerActivity scanner = openScanner();
		Camera first = camera(scanner);
		// first keeps the old Camera so its release can be checked after camera(scanner) starts
		// returning the new one.
		scannerControl.pause().stop();
		assertTrue(shadowOf(first).isReleased());
		scannerControl.restart().resume();
		// The surface has to be raised again after resume, since the fake holder fires nothing by
		// itself.
		surface(scanner);
		assertTrue(shadowOf(camera(scanner)).isPreviewing());
		show(scanner, seller.getString("qr_code"));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Success! Deal redeemed: Blue shoes."));
	}

	@Test
	public void dealStoppedBeforeTheScanDoesNotMatch() throws Exception {
		liveDeal(false);
		registerBuyer("ann@example.com", "secret1");
		claimDeal();
		// The deal is stopped on the server after the claim, so the later scan matches the seller
		// but not a live deal, and nothing is recorded.
		post("deals/" + dealId + "/stop", "access_token", seller.getString("access_token"));

		BarcodeScannerActivity scanner = openScanner();
		show(scanner, seller.getString("qr_code"));
		assertEquals("This QR code does not currently match this deal.", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(scanner.isFinishing());
		assertEquals(0, new JSONArray(server.records("redemptions")).length());
	}

	@Test
	public void secondRedeemOfALimitedDealAndLostConnectionKeepScanning() throws Exception {
		liveDeal(true);
		registerBuyer("ann@example.com", "secret1");
		claimDeal();
		// The first redemption is done in a scanner that is not kept; the negative press closes
		// it.
		show(openScanner(), seller.getString("qr_code"));
		press(AlertDialog.BUTTON_NEGATIVE);

		BarcodeScannerActivity scanner = openScanner();
		show(scanner, seller.getString("qr_code"));
		// The second scan of the limited deal is refused with a toast only, and the preview comes
		// back after three seconds.
		assertEquals("This deal has already been redeemed. One redemption per customer.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(camera(scanner)).isPreviewing());

		// With the server down, the same scanner shows the connection toast, stops the preview and
		// restarts it three seconds later.
		server.stop();
		show(scanner, seller.getString("qr_code"));
		assertEquals("Internet connection error. Please connect to 3G or WiFi to use this feature.", ShadowToast.getTextOfLatestToast());
		assertTrue(!shadowOf(camera(scanner)).isPreviewing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(camera(scanner)).isPreviewing());
	}
}
