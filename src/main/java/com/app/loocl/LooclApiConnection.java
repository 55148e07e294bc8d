/*
 * Talks to the app's web API and keeps what it learns in the default shared preferences, which
 * carry data between the screens and this class. Most network methods read their inputs from
 * preference keys the screens wrote, build a form with form, send it through post and send, then
 * turn the reply into 0, 1 or 2 with result and store it with keep, keepDeal or download. The
 * local-data methods read those stored replies back into LooclDataStructure items, working out
 * deal occurrences, prices and schedule clashes with the calendar helpers. Times are Unix seconds
 * throughout, turned into milliseconds only for Calendar and AlarmManager. One editor is shared by
 * every method, and each write is committed before the method returns.
 */
package com.app.loocl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Response;
import com.google.android.gms.maps.model.LatLng;

/**
 * The app's client of its web API. Every network method blocks (callers run them in AsyncTasks),
 * keeps the reply in the default preferences under the name its callers read, and returns 0 for
 * no connection, 1 when the server did it and 2 when the server refused.
 */
public class LooclApiConnection {
	
	/**
	 * Indexed by the stored seller_store_category number: storeForm sends CATEGORIES[n] for the
	 * integer n kept there, so category 0 is the first entry.
	 */
	static final String[] CATEGORIES = {"food_and_beverage", "health_and_beauty", "entertainment", "automotive", "electronics",
		"fashion", "home_and_garden", "sports", "toys_and_children", "general_department"};
	/**
	 * Deal modes 1 to 4 map to TYPES[mode - 1], as AddDeal sends and sellerItem reads back: mode 1
	 * is single, 2 range, 3 freegift, 4 freecopy.
	 */
	static final String[] TYPES = {"single", "range", "freegift", "freecopy"};
	// Cached images are dropped a day after they were kept.
	static final long IMAGE_LIFETIME = 24*60*60;
	
	/**
	 * Used as the Context for preferences, the alarm service and the PendingIntent in
	 * GenerateDeleteImageNotification.
	 */
	Application application;
	SharedPreferences preferences;
	/**
	 * One editor is shared by every method; each one commits its own puts.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Only used as the outer instance needed to create its inner item classes.
	 */
	LooclDataStructure looclDataStructure = new LooclDataStructure();
	/**
	 * Every post path is appended to baseUrl, so it is expected to end with a slash.
	 */
	String baseUrl;
	/**
	 * Read from a system property so it can be pointed elsewhere; it takes a query string built by
	 * TurnByTurnDirections.
	 */
	String directionsUrl;
	
	public LooclApiConnection(Application application) {
		this.application = application;
		preferences = PreferenceManager.getDefaultSharedPreferences(application);
		editor = preferences.edit();
		// A system property, when set, overrides the default address.
		baseUrl = System.getProperty("loocl.api.url", "http://api.server.example/index.php/");
		directionsUrl = System.getProperty("loocl.directions.url", "https://maps.googleapis.com/maps/api/directions/json");
	}
	
	// Accounts
	
	public int Login(String email, String password, String facebookId) {
		// Committed before the blocking request so other code can see that a login is in progress
		// while it runs.
		editor.putBoolean("loginIsRunning", true);
		editor.commit();
		
		// pressedAt sends an empty value when the login button was not pressed.
		String reply = post("user/login", form("email", email, "password", password, "facebook_id", facebookId,
				"device_token", preferences.getString("device_token", ""), "device_type", "android",
				"auto_login", flag("AnalyticsAutoLogin"), "login_pressed_at", pressedAt("AnalyticsPressLogin")));
		// Each email, password and Facebook id combination gets its own preference entry; a
		// refusal keeps the whole reply, not just its message.
		int result = keep("Login_" + email + "_" + password + "_" + facebookId, reply, false);
		
		// Cleared whatever the result, including when there was no connection.
		editor.putBoolean("loginIsRunning", false);
		editor.commit();
		return result;
	}
	
	public int Logout() {
		String reply = post("user/logout", form("access_token", preferences.getString("access_token", ""),
				"session_id", preferences.getString("session_id", ""), "device_token", preferences.getString("device_token", "")));
		// A refusal keeps only the server's message under Logout.
		return keep("Logout", reply, true);
	}
	
	public int Register() {
		// Every value comes from preferences filled by the sign-up pages; "username" holds the
		// email.
		String fields = form("email", preferences.getString("username", ""), "password", preferences.getString("psd", ""),
				"first_name", preferences.getString("first_name", ""), "last_name", preferences.getString("last_name", ""),
				"postcode", preferences.getString("postcode", ""), "location_id", preferences.getString("postcode_id", ""),
				"facebook_id", preferences.getString("facebook_id", ""), "facebook_detail", preferences.getString("facebook_detail", ""),
				"device_token", preferences.getString("device_token", ""), "device_type", "android",
				"start_pressed_at", pressedAt("AnalyticsPressStart"));
		// A seller signing up sends the store too.
		if(preferences.getString("LoginPage", "0").equals("1"))
			fields += "&" + form("seller", "1") + "&" + storeForm();
		// The form is complete only after the seller part is appended, so it is posted last.
		return keep("Register", post("user/register", fields), true);
	}
	
	public int VerifyEmail() {
		// Nothing is kept; only the 0, 1 or 2 outcome is returned.
		return result(post("user/verify_email", form("email", preferences.getString("username", ""))));
	}
	
	public int VerifyFB() {
		return result(post("user/verify_facebook", form("facebook_id", preferences.getString("facebook_id", ""),
				"access_token", preferences.getString("access_token", ""))));
	}
	
	public int ForgotPassword(String email) {
		// On a refusal the screen reads the server's message from ForgotPassword.
		String reply = post("user/forgot_password", form("email", email, "forgot_pressed_at", pressedAt("AnalyticsPressForgot")));
		return keep("ForgotPassword", reply, true);
	}
	
	public void WriteFaceBookDetail(Response response) {
		// The whole Graph object is kept as JSON text so Register and SellerProfileUpdate can send
		// it unchanged.
		editor.putString("facebook_detail", response.getGraphObject().getInnerJSONObject().toString());
		editor.commit();
	}
	
	public int UpdatingCredentials() {
		// Reads new_username, old_psd and new_psd, which the caller writes first.
		return result(post("user/update_credentials", form("access_token", preferences.getString("access_token", ""),
				"email", preferences.getString("new_username", ""), "old_password", preferences.getString("old_psd", ""),
				"new_password", preferences.getString("new_psd", ""))));
	}
	
	public int Upgrade() {
		// The access token and the store fields form one body joined by "&".
		String reply = post("seller/upgrade", form("access_token", preferences.getString("access_token", "")) + "&" + storeForm());
		return keep("Upgrade", reply, false);
	}
	
	public int SellerProfileUpdate() {
		// An empty seller_id marks a buyer, who sends only the personal fields.
		String sellerId = preferences.getString("seller_id", "");
		// The defaults 2 and 9999999 are sent when the user never chose a range or a notification
		// cap.
		String fields = form("access_token", preferences.getString("access_token", ""),
				"first_name", preferences.getString("first_name", ""), "last_name", preferences.getString("last_name", ""),
				"postcode", preferences.getString("postcode", ""), "location_id", preferences.getString("postcode_id", ""),
				"notification_range", preferences.getString("notification_range", "2"),
				"max_notifications", preferences.getString("max_notifications", "9999999"),
				"facebook_id", preferences.getString("facebook_id", ""), "facebook_detail", preferences.getString("facebook_detail", ""));
		if(!sellerId.equals(""))
			fields += "&" + form("seller_id", sellerId) + "&" + storeForm();
		
		// The reply is not kept; only its outcome matters here.
		int result = result(post("user/update_profile", fields));
		// The profile screen shows the photo kept under the seller's id.
		if(result == 1 && !sellerId.equals("") && !preferences.getString("seller_store_img", "").equals("")){
			editor.putString("seller_store_img_" + sellerId, preferences.getString("seller_store_img", ""));
			editor.commit();
		}
		return result;
	}
	
	// Sessions
	
	public int SessionCreate() {
		// The reply is kept raw on both success and refusal, since session_id is later read from
		// the stored session data.
		String reply = post("session/create", form("access_token", preferences.getString("access_token", ""),
				"device_token", preferences.getString("device_token", "")));
		return keep("SessionCreate", reply, false);
	}
	
	public int SessionUpdate() {
		// Nothing is kept; the outcome alone tells the caller whether the session is still valid.
		return result(post("session/update", form("access_token", preferences.getString("access_token", ""),
				"session_id", preferences.getString("session_id", ""))));
	}
	
	// Analytics
	
	public void SendAnalyticsEvent(int category, String action, String label, long value) {
		// Fire and forget: the reply is ignored and no outcome is returned.
		postInBackground("analytics/event", form("access_token", preferences.getString("access_token", ""),
				"session_id", preferences.getString("session_id", ""), "category", String.valueOf(category),
				"action", action, "label", label, "value", String.valueOf(value)));
	}
	
	public void SendAnalyticsTrack(String screenName) {
		postInBackground("analytics/screen", form("access_token", preferences.getString("access_token", ""),
				"session_id", preferences.getString("session_id", ""), "screen", screenName));
	}
	
	/**
	 * The booleans go out as "1" or "0" via flag; times are seconds, 0 when never recorded.
	 */
	public int AnalyticsDealDetails() {
		return result(post("analytics/deal_details", form("access_token", preferences.getString("access_token", ""),
				"session_id", preferences.getString("session_id", ""),
				"deal_id", String.valueOf(preferences.getInt("buyer_item_detail_id", 0)),
				"store_id", String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)),
				"opened_at", String.valueOf(preferences.getLong("AnalyticsDealDetailsOpenedTime", 0)),
				"closed_at", String.valueOf(preferences.getLong("AnalyticsDealDetailsClosedTime", 0)),
				"map_pressed", flag("AnalyticsDealDetailsMapPressed"), "social_pressed", flag("AnalyticsDealDetailsSocialPressed"),
				"social_shared", flag("AnalyticsDealDetailsSocialShared"), "favourited", flag("AnalyticsDealDetailsFavourited"),
				"redeem_pressed", flag("AnalyticsDealRedeemPressed"), "actually_redeemed", flag("AnalyticsDealActuallyRedeemed"),
				"call_pressed", flag("AnalyticsDealCallPressed"), "flag_pressed", flag("AnalyticsDealFlagPressed"),
				"actually_flagged", flag("AnalyticsDealActuallyFlagged"))));
	}
	
	public int AnalyticsFavourites() {
		// The opened and closed times are seconds, 0 when never set.
		return result(post("analytics/favourites", form("access_token", preferences.getString("access_token", ""),
				"session_id", preferences.getString("session_id", ""),
				"opened_at", String.valueOf(preferences.getLong("AnalyticsDealFavouritesOpenedTime", 0)),
				"closed_at", String.valueOf(preferences.getLong("AnalyticsDealFavouritesClosedTime", 0)))));
	}
	
	public int AnalyticsNearbyDeals() {
		// The position is sent as the strings stored under deal_lat and deal_lon, empty when
		// unknown.
		return result(post("analytics/nearby_deals", form("access_token", preferences.getString("access_token", ""),
				"session_id", preferences.getString("session_id", ""),
				"opened_at", String.valueOf(preferences.getLong("AnalyticsNearbyDealsOpenedTime", 0)),
				"closed_at", String.valueOf(preferences.getLong("AnalyticsNearbyDealsClosedTime", 0)),
				"refreshed", flag("AnalyticsNearbyDealsRefreshed"),
				"latitude", preferences.getString("deal_lat", ""), "longitude", preferences.getString("deal_lon", ""),
				"location_id", preferences.getString("postcode_id", ""))));
	}
	
	// Deals of the buyer
	
	public int GetAllDeals() {
		// A refusal keeps the message text, so GetStoreDataFromLocal then finds no sellers and
		// returns an empty list.
		String reply = post("deals/list", form("access_token", preferences.getString("access_token", ""),
				"lat", preferences.getString("deal_lat", ""), "lon", preferences.getString("deal_lon", "")));
		return keep("GetAllDeals", reply, true);
	}
	
	public int GetAllDealsFav() {
		// ids defaults to an empty JSON array when no favourites are stored.
		String reply = post("favourites/deals", form("access_token", preferences.getString("access_token", ""),
				"ids", preferences.getString("favourites", "[]")));
		return keep("GetAllDealsFav", reply, true);
	}
	
	public int GetSingleDeal(String id) {
		// Only a successful reply replaces the deal kept under "GetSingleDeal_" + id.
		return keepDeal(id, post("deals/" + id, form("access_token", preferences.getString("access_token", ""))));
	}
	
	public int AddDealToFavourite() {
		// Favourites are stored by seller id, not by deal id.
		return result(post("favourites", form("access_token", preferences.getString("access_token", ""),
				"seller_id", String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)))));
	}
	
	public int DeleteDealFromFavourite() {
		return result(post("favourites/delete", form("access_token", preferences.getString("access_token", ""),
				"seller_id", String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0)))));
	}
	
	public int ClaimADeal() {
		// The deal id is part of the path; the claim start time goes in the form.
		return result(post("deals/" + preferences.getInt("buyer_item_detail_id", 0) + "/claim",
				form("access_token", preferences.getString("access_token", ""),
				"start_time", String.valueOf(preferences.getLong("buyer_item_detail_startedUTime", 0)))));
	}
	
	public int RedeemADeal() {
		// code_string is the code read by the scanner or typed in.
		String reply = post("deals/redeem", form("access_token", preferences.getString("access_token", ""),
				"code", preferences.getString("code_string", ""),
				"deal_id", String.valueOf(preferences.getInt("buyer_item_detail_id", 0)),
				"seller_id", String.valueOf(preferences.getInt("buyer_item_detail_storeId", 0))));
		// Kept raw even on a refusal, so the caller can read any field of the server's answer.
		return keep("RedeemADeal", reply, false);
	}
	
	public int FlagADeal() {
		return result(post("deals/" + preferences.getInt("buyer_item_detail_id", 0) + "/flag",
				form("access_token", preferences.getString("access_token", ""), "reason", preferences.getString("reason", ""))));
	}
	
	public int RequestNumberOfNearbyDeals() {
		// The same form as the ping, built by nearbyForm.
		return keep("RequestNumberOfNearbyDeals", post("deals/nearby", nearbyForm()), false);
	}
	
	// The location report of a "ping" push; the server answers with the nearby count as well.
	public int RequestNumberOfNearbyDeals2() {
		// Stored under the same key as RequestNumberOfNearbyDeals, so readers of that key see
		// whichever reply came last.
		return keep("RequestNumberOfNearbyDeals", post("user/ping", nearbyForm()), false);
	}
	
	public int GetLocation() {
		// The list is read back by GetLocationDataFromLocal.
		return keep("GetLocation", post("locations", form("access_token", preferences.getString("access_token", ""))), false);
	}
	
	public int TurnByTurnDirections() {
		// Passing null as the form makes send issue a GET with the whole query in the URL.
		String reply = send(directionsUrl + "?origin=" + preferences.getString("current_lat", "") + "," + preferences.getString("current_lon", "")
				+ "&destination=" + preferences.getString("buyer_item_detail_lat", "") + "," + preferences.getString("buyer_item_detail_lon", "")
				+ "&mode=" + (preferences.getBoolean("walk", false) ? "walking" : "driving"), null);
		// 0 when there is no reply or it is not JSON; otherwise the reply is kept whatever its
		// status.
		JSONObject json = json(reply);
		if(json == null)
			return 0;
		editor.putString("TurnByTurnDirections", reply);
		editor.commit();
		// With no route the caller shows its own "no direction" text.
		if(json.optString("status").equals("OK") || json.optString("status").equals("ZERO_RESULTS"))
			return 1;
		return 2;
	}
	
	// Deals of the seller
	
	public int AddDeal() {
		// Every input comes from the deal form; mode is "1" to "4", defaulting to "1".
		String mode = preferences.getString("seller_create_new_deal_mode", "1");
		String name = preferences.getString("seller_create_new_deal_name", "");
		String original = preferences.getString("seller_create_new_deal_original_price", "");
		String discount = preferences.getString("seller_create_new_deal_discount_price", "");
		String purchase = preferences.getString("seller_create_new_deal_purchase_item_name", "");
		// Fields a mode does not use are sent as empty strings.
		String dealName = name, item_name = "", item_value = "", minimum_amount = "", discount_amount = "", discount_type = "";
		String original_price = "", free_product = "", free_product_value = "", paid_product = "", paid_product_value = "";
		
		// The form keys hold different things in each mode, as the deal screens write them.
		if(mode.equals("1")){
			item_name = name;
			original_price = original;
			discount_amount = discount;
			discount_type = preferences.getBoolean("seller_create_new_deal_unit", false) ? "$" : "%";
		}else if(mode.equals("2")){
			item_name = name;
			// In mode 2 the original-price field holds a percentage, which is why the discount
			// amount takes it.
			discount_amount = original;
			// Example: 100 gives "Free Coffee"; 30 gives "30% off Coffee". The field must hold a
			// number, or Double.valueOf throws.
			dealName = Double.valueOf(original) == 100 ? "Free " + name : original + "% off " + name;
		}else if(mode.equals("3")){
			free_product = name;
			free_product_value = original;
			paid_product = purchase;
			paid_product_value = discount;
			// Example: name Mug, original 4.5, purchase Coffee gives "Free Mug worth $4.50 when
			// you buy a Coffee".
			dealName = "Free " + name + " worth $" + String.format(Locale.US, "%.2f", Double.valueOf(original)) + " when you buy a " + purchase;
		}else if(mode.equals("4")){
			item_name = name;
			item_value = original;
			minimum_amount = discount;
			// Example: discount 2 and name Coffee gives "Buy 2 Coffee, get one free".
			dealName = "Buy " + discount + " " + name + ", get one free";
		}
		
		// "exclusive" is always sent as "1"; the schedule and the details follow as two more forms
		// joined by "&".
		String reply = post("deals", form("access_token", preferences.getString("access_token", ""),
				"type", TYPES[Integer.valueOf(mode) - 1], "name", dealName, "item_name", item_name, "item_value", item_value,
				"minimum_amount", minimum_amount, "discount_amount", discount_amount, "discount_type", discount_type,
				"original_price", original_price, "free_product", free_product, "free_product_value", free_product_value,
				"paid_product", paid_product, "paid_product_value", paid_product_value,
				"limit", flag("seller_create_new_deal_limit"), "exclusive", "1") + "&" + scheduleForm()
				+ "&" + form("details", preferences.getString("seller_create_new_deal_description", ""),
				"image", preferences.getString("seller_create_new_deal_img", "")));
		int result = keep("AddDeal", reply, false);
		if(result == 1){
			// The preview screen adds this id to seller_all_deals.
			int id = json(reply).optInt("id");
			// Storing the new id lets UpdateDeal, DeleteDeal and StopADeal act on this deal next.
			editor.putInt("seller_item_detail_id", id);
			// The create reply doubles as the cached copy of the deal, so GetSingleDealItemFromId
			// can show it without fetching it again.
			editor.putString("GetSingleDeal_" + id, reply);
			editor.commit();
		}
		return result;
	}
	
	public int UpdateDeal() {
		int id = preferences.getInt("seller_item_detail_id", 0);
		// Only the limit and the schedule can change here; name, prices and image are not sent.
		String reply = post("deals/" + id + "/update", form("access_token", preferences.getString("access_token", ""),
				"limit", flag("seller_create_new_deal_limit")) + "&" + scheduleForm());
		return keepDeal(String.valueOf(id), reply);
	}
	
	public int DeleteDeal() {
		// The cached "GetSingleDeal_" copy is left in place after a delete.
		return result(post("deals/" + preferences.getInt("seller_item_detail_id", 0) + "/delete",
				form("access_token", preferences.getString("access_token", ""))));
	}
	
	public int StopADeal() {
		int id = preferences.getInt("seller_item_detail_id", 0);
		// The server's reply to the stop replaces the cached deal, so its new state shows locally.
		return keepDeal(String.valueOf(id), post("deals/" + id + "/stop", form("access_token", preferences.getString("access_token", ""))));
	}
	
	// Images
	
	public int DownloadImage(String dealId, String imageName) {
		// The image name is URL-encoded because it becomes part of the path.
		return download("images/" + encode(imageName), "seller_item_" + dealId);
	}
	
	public int DownloadFrontImageWithId(String storeId, String imageName) {
		// Kept per store so several storefront photos can be cached at once.
		return download("images/" + encode(imageName), "seller_store_img_" + storeId);
	}
	
	public int DownloadFrontImage() {
		// The seller's own storefront goes under the plain seller_store_img key.
		return download("sellers/" + preferences.getString("seller_id", "") + "/image_storefront", "seller_store_img");
	}
	
	/**
	 * Lists the key with its expiry time in seconds for DeleteImageDataNotificationReceiver and
	 * sets an alarm that runs it then.
	 */
	public void GenerateDeleteImageNotification(String prefKey) {
		// An expiry of now plus one day, in seconds: with now 1000 the alarm is due at 87400.
		long time = System.currentTimeMillis()/1000 + IMAGE_LIFETIME;
		try {
			JSONArray imgNameArr = new JSONArray(preferences.getString("img_name_array", "[]"));
			JSONArray imgTimeArr = new JSONArray(preferences.getString("img_time_array", "[]"));
			int i;
			// Stops at the key's index, or at the end of the list when it is new, so put either
			// overwrites its time or appends both entries.
			for(i=0;i<imgNameArr.length() && !imgNameArr.getString(i).equals(prefKey);i++);
			// The two arrays stay parallel: index i of img_time_array is the expiry of index i of
			// img_name_array.
			imgNameArr.put(i, prefKey);
			imgTimeArr.put(i, time);
			editor.putString("img_name_array", imgNameArr.toString());
			editor.putString("img_time_array", imgTimeArr.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent(application, DeleteImageDataNotificationReceiver.class);
		// The key's hash is the request code, giving each key its own PendingIntent;
		// FLAG_IMMUTABLE is required on newer Android versions.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(application, prefKey.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		// RTC wants milliseconds; setting the same PendingIntent again replaces its earlier alarm,
		// so a re-kept image gets a fresh day.
		alarmManager.set(AlarmManager.RTC, time*1000, pendingIntent);
	}
	
	// Local data
	
	public boolean isSubsetOf(List<String> subset, List<String> superset) {
		// Duplicates are ignored and an empty subset always counts as contained.
		return superset.containsAll(subset);
	}
	
	public boolean CheckIfItIsDouble(String s) {
		try {
			// Double.valueOf trims surrounding spaces and also accepts forms such as "1e3" or
			// "NaN".
			Double.valueOf(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public boolean CheckIfItIsInt(String s) {
		try {
			// Unlike Double.valueOf, Integer.valueOf rejects surrounding spaces and anything out
			// of int range.
			Integer.valueOf(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * The deal kept under "GetSingleDeal_<id>": a one-off deal as one item, a repeating deal as its
	 * occurrences from today (or its first day) over the next week that have not ended yet.
	 */
	public List<LooclDataStructure.LooclSellerListItem> GetSingleDealItemFromId(String id) {
		List<LooclDataStructure.LooclSellerListItem> items = new ArrayList<LooclDataStructure.LooclSellerListItem>();
		long now = System.currentTimeMillis()/1000;
		try {
			// A missing entry parses "" and throws, which returns an empty list.
			JSONObject deal = new JSONObject(preferences.getString("GetSingleDeal_" + id, ""));
			LooclDataStructure.LooclSellerListItem item = sellerItem(deal);
			
			// A recurring_days string with no "1" marks a one-off deal.
			if(!item.recurring_days.contains("1")){
				item.isScheduled = item.finishedUTime > now;
				item.isLive = item.start_time <= now && now < item.finishedUTime;
				items.add(item);
			}else{
				// Starts from today, or the first day if that is later; 8 steps cover today and
				// the same weekday a week on.
				Calendar day = calendar(Math.max(now, item.start_time));
				for(int i=0;i<8;i++){
					// Each candidate day takes the deal's start and end times of day; see at.
					long start = at(day, item.start_time);
					long end = at(day, item.finishedUTime);
					// DAY_OF_WEEK runs from 1 for Sunday, so index 0 of the string is Sunday,
					// matching days.
					if(item.recurring_days.charAt(day.get(Calendar.DAY_OF_WEEK) - 1) == '1' && end > now){
						// A fresh item for each occurrence, so each one keeps its own times.
						LooclDataStructure.LooclSellerListItem occurrence = sellerItem(deal);
						occurrence.start_time = start;
						occurrence.finishedUTime = end;
						occurrence.isScheduled = true;
						occurrence.isLive = start <= now && now < end;
						items.add(occurrence);
					}
					day.add(Calendar.DATE, 1);
				}
				// With no occurrence left this week the stored deal is still listed, marked
				// scheduled, so it does not vanish.
				if(items.size() == 0){
					item.isScheduled = true;
					items.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return items;
	}
	
	public boolean checkIfDealIsOverlapped(Calendar start, Calendar end, boolean sun, boolean mon, boolean tue,
			boolean wed, boolean thu, boolean fri, boolean sat) {
		// An empty skip id matches no deal, so every stored deal is compared.
		return overlapped("", start, end, days(sun, mon, tue, wed, thu, fri, sat));
	}
	
	public boolean checkIfDealIsOverlappedForUpdating(String dealId, Calendar start, Calendar end, boolean sun, boolean mon,
			boolean tue, boolean wed, boolean thu, boolean fri, boolean sat) {
		// The deal being edited is skipped so it cannot clash with its own stored schedule.
		return overlapped(dealId, start, end, days(sun, mon, tue, wed, thu, fri, sat));
	}
	
	public List<LooclDataStructure.LooclStoreListItem> GetStoreDataFromLocal() {
		// Reads the list kept by GetAllDeals.
		return stores("GetAllDeals");
	}
	
	public List<LooclDataStructure.LooclStoreListItem> GetStoreDataFromLocalForFav() {
		return stores("GetAllDealsFav");
	}
	
	public List<LooclDataStructure.PostcodeItem> GetLocationDataFromLocal() {
		List<LooclDataStructure.PostcodeItem> items = new ArrayList<LooclDataStructure.PostcodeItem>();
		try {
			// A missing entry or a refused reply, kept as plain text, ends in an empty list.
			JSONArray locations = new JSONObject(preferences.getString("GetLocation", "")).getJSONArray("locations");
			for(int i=0;i<locations.length();i++){
				JSONObject location = locations.getJSONObject(i);
				LooclDataStructure.PostcodeItem item = looclDataStructure.new PostcodeItem();
				item.text = location.getString("name");
				item.id = location.getString("id");
				item.postcode = location.getString("postcode");
				item.lat = location.getDouble("latitude");
				item.lon = location.getDouble("longitude");
				// Marks the location matching the user's saved postcode_id.
				item.isHome = item.id.equals(preferences.getString("postcode_id", ""));
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}
	
	// Helpers
	
	/**
	 * The one HTTP exchange: a form-encoded POST, or a GET when form is null. Returns the reply
	 * body, or null when there is no connection.
	 */
	String send(String address, String form) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			// A connect or read timeout throws an IOException, so it ends as null just like no
			// connection.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if(form != null){
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Error replies are read from the error stream, so the server's JSON refusal still
			// reaches result as status 2 instead of being lost.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while((n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			in.close();
			connection.disconnect();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	String post(String path, String form) {
		return send(baseUrl + path, form);
	}
	
	// The analytics sends are made on the UI thread, so they go out on a thread of their own.
	void postInBackground(final String path, final String form) {
		new Thread(new Runnable() {
			public void run() {
				post(path, form);
			}
		}).start();
	}
	
	String form(String... fields) {
		// Fields are key, value pairs; only the values are URL-encoded. Example: form("a", "x y",
		// "b", "1") gives "a=x+y&b=1".
		String form = "";
		for(int i=0;i<fields.length;i+=2){
			if(i > 0)
				form += "&";
			form += fields[i] + "=" + encode(fields[i + 1]);
		}
		return form;
	}
	
	String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this branch only satisfies the checked exception.
			return value;
		}
	}
	
	// The reply as a JSON object, or null when there is none or it is not one.
	JSONObject json(String reply) {
		if(reply == null)
			return null;
		try {
			return new JSONObject(reply);
		} catch (JSONException e) {
			return null;
		}
	}
	
	// 0 without a readable reply, 1 for "status":"ok", 2 for any other status.
	int result(String reply) {
		JSONObject json = json(reply);
		if(json == null)
			return 0;
		// Any reply without status "ok", including one with no status field, counts as a refusal.
		return json.optString("status").equals("ok") ? 1 : 2;
	}
	
	/**
	 * Keeps the reply under key: the raw reply when done, and on a refusal either the raw reply or
	 * only its message text.
	 */
	int keep(String key, String reply, boolean messageOnRefusal) {
		// Outcomes: 1 keeps the raw reply; 2 keeps the raw reply or, when messageOnRefusal is set,
		// only the message text; 0 writes nothing, so the earlier value stays.
		int result = result(reply);
		if(result == 1 || (result == 2 && !messageOnRefusal))
			editor.putString(key, reply);
		else if(result == 2)
			editor.putString(key, json(reply).optString("message"));
		editor.commit();
		return result;
	}
	
	// A deal the server sent replaces the one kept under its id.
	int keepDeal(String id, String reply) {
		// Failed or refused replies leave the cached deal as it was.
		int result = result(reply);
		if(result == 1){
			editor.putString("GetSingleDeal_" + id, reply);
			editor.commit();
		}
		return result;
	}
	
	int download(String path, String key) {
		// Image downloads are POSTs carrying the access token; the image comes back in the "image"
		// field of the reply.
		String reply = post(path, form("access_token", preferences.getString("access_token", "")));
		int result = result(reply);
		if(result == 1){
			// The string is stored as sent, empty when the reply has no image field.
			editor.putString(key, json(reply).optString("image"));
			editor.commit();
		}
		return result;
	}
	
	String flag(String key) {
		// A missing key counts as false, giving "0".
		return preferences.getBoolean(key, false) ? "1" : "0";
	}
	
	// The time (seconds) a button was pressed, or "" when it was not.
	String pressedAt(String key) {
		// The time is read from the key with "Time" appended, 0 if that is missing.
		return preferences.getBoolean(key, false) ? String.valueOf(preferences.getLong(key + "Time", 0)) : "";
	}
	
	// The store fields of a seller, from the sign-up pages or the profile screen.
	String storeForm() {
		String category = preferences.getString("seller_store_category", "");
		// A category that is not an integer sends an empty products_category.
		return form("store_name", preferences.getString("seller_store_name", ""),
				"phone_number", preferences.getString("seller_store_number", ""),
				"address", preferences.getString("seller_store_address", ""),
				"latitude", preferences.getString("seller_store_lat", ""), "longitude", preferences.getString("seller_store_lon", ""),
				"products_category", CheckIfItIsInt(category) ? CATEGORIES[Integer.valueOf(category)] : "",
				"image_storefront", preferences.getString("seller_store_img", ""));
	}
	
	String nearbyForm() {
		// favourites defaults to an empty JSON array; other missing values go as empty strings.
		return form("access_token", preferences.getString("access_token", ""),
				"lat", preferences.getString("current_lat", ""), "lon", preferences.getString("current_lon", ""),
				"radius", preferences.getString("radius", ""), "min_percentage", preferences.getString("min_percentage", ""),
				"min_no", preferences.getString("min_no", ""), "notification_id", preferences.getString("notification_id", ""),
				"location_id", preferences.getString("postcode_id", ""), "favourites", preferences.getString("favourites", "[]"));
	}
	
	// Start, end (on the start's day: the end's date can be stale) and weekdays of the deal being edited.
	String scheduleForm() {
		// Start and end are kept as seconds; 0 when unset.
		long start = preferences.getLong("seller_create_new_deal_start_time", 0);
		return form("start_time", String.valueOf(start),
				"end_time", String.valueOf(at(calendar(start), preferences.getLong("seller_create_new_deal_end_time", 0))),
				"recurring_days", days(preferences.getBoolean("seller_create_new_deal_sun", false),
				preferences.getBoolean("seller_create_new_deal_mon", false), preferences.getBoolean("seller_create_new_deal_tue", false),
				preferences.getBoolean("seller_create_new_deal_wed", false), preferences.getBoolean("seller_create_new_deal_thu", false),
				preferences.getBoolean("seller_create_new_deal_fri", false), preferences.getBoolean("seller_create_new_deal_sat", false)));
	}
	
	// Weekdays as seven 0/1 characters, Sunday first.
	String days(boolean... day) {
		String days = "";
		// Seven booleans give seven characters, e.g. Monday to Friday gives "0111110".
		for(int i=0;i<day.length;i++)
			days += day[i] ? "1" : "0";
		return days;
	}
	
	Calendar calendar(long time) {
		Calendar calendar = Calendar.getInstance();
		// Seconds become milliseconds, read in the device's default time zone.
		calendar.setTimeInMillis(time*1000);
		return calendar;
	}
	
	// The time of day of time (seconds) on the day of day, in seconds.
	long at(Calendar day, long time) {
		Calendar clock = calendar(time);
		// A clone, so the caller's day is not changed.
		Calendar result = (Calendar) day.clone();
		// Example: day Tuesday 08:15 and time Monday 17:30:45 give Tuesday 17:30:45 in seconds.
		result.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
		result.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
		result.set(Calendar.SECOND, clock.get(Calendar.SECOND));
		result.set(Calendar.MILLISECOND, 0);
		return result.getTimeInMillis()/1000;
	}
	
	int secondOfDay(Calendar calendar) {
		// Example: 17:30:00 gives 17*3600 + 30*60 = 63000.
		return calendar.get(Calendar.HOUR_OF_DAY)*60*60 + calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND);
	}
	
	// The day of calendar as yyyymmdd, for comparing dates.
	int date(Calendar calendar) {
		// The month is counted from 0 as Calendar gives it, which still orders days correctly: 5
		// March 2024 gives 20240205.
		return calendar.get(Calendar.YEAR)*10000 + calendar.get(Calendar.MONTH)*100 + calendar.get(Calendar.DATE);
	}
	
	boolean on(String days, Calendar calendar) {
		// Sunday is DAY_OF_WEEK 1 and index 0.
		return days.charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1) == '1';
	}
	
	/**
	 * Whether the new schedule meets a scheduled deal of the seller (other than skipId): two
	 * repeating deals on a shared weekday, a one-off deal on a weekday of a repeating one from its
	 * first day, or two one-off deals on the same day, at overlapping times of day.
	 */
	boolean overlapped(String skipId, Calendar start, Calendar end, String days) {
		long now = System.currentTimeMillis()/1000;
		// Only the times of day are compared; the dates are handled by the same-day tests below.
		int s = secondOfDay(start), e = secondOfDay(end);
		boolean repeating = days.contains("1");
		// A one-off deal already over is an unscheduled one.
		if(!repeating && at(start, end.getTimeInMillis()/1000) <= now)
			return false;
		
		try {
			// Only deals listed in seller_all_deals and cached under "GetSingleDeal_" are checked;
			// ids without a cached copy are skipped.
			JSONArray ids = new JSONArray(preferences.getString("seller_all_deals", "[]"));
			for(int i=0;i<ids.length();i++){
				String id = String.valueOf(ids.getInt(i));
				JSONObject deal = json(preferences.getString("GetSingleDeal_" + id, ""));
				if(id.equals(skipId) || deal == null)
					continue;
				String otherDays = deal.optString("recurring_days", "0000000");
				boolean otherRepeating = otherDays.contains("1");
				Calendar otherStart = calendar(deal.optLong("start_time"));
				Calendar otherEnd = calendar(deal.optLong("end_time"));
				// Past one-off deals cannot clash; repeating ones are always kept.
				if(!otherRepeating && deal.optLong("end_time") <= now)
					continue;
				
				boolean sameDay;
				if(repeating && otherRepeating)
					sameDay = (Integer.parseInt(days, 2) & Integer.parseInt(otherDays, 2)) != 0;
				else if(repeating)
					sameDay = on(days, otherStart) && date(otherStart) >= date(start);
				else if(otherRepeating)
					sameDay = on(otherDays, start) && date(start) >= date(otherStart);
				else
					sameDay = date(start) == date(otherStart);
				// Strict comparisons: 09:00 to 12:00 and 12:00 to 15:00 only touch and do not
				// clash.
				if(sameDay && s < secondOfDay(otherEnd) && secondOfDay(otherStart) < e)
					return true;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	LooclDataStructure.LooclSellerListItem sellerItem(JSONObject deal) throws JSONException {
		LooclDataStructure.LooclSellerListItem item = looclDataStructure.new LooclSellerListItem();
		// Only the id is required; every other field falls back to a default.
		item.dealId = deal.getInt("id");
		item.seller = deal.optInt("seller");
		item.dealName = deal.optString("name");
		item.type = deal.optString("type", "single");
		// An unknown type leaves dealMode at its default.
		for(int i=0;i<TYPES.length;i++)
			if(TYPES[i].equals(item.type))
				item.dealMode = i + 1;
		item.item_name = deal.optString("item_name");
		item.item_value = deal.optString("item_value");
		item.minimum_amount = deal.optString("minimum_amount");
		item.discount_amount = deal.optString("discount_amount");
		item.discount_type = deal.optString("discount_type", "%");
		item.original_price = deal.optString("original_price");
		item.free_product = deal.optString("free_product");
		item.free_product_value = deal.optString("free_product_value");
		item.paid_product = deal.optString("paid_product");
		item.paid_product_value = deal.optString("paid_product_value");
		item.isLimit = deal.optBoolean("limit");
		item.isExclusive = deal.optBoolean("exclusive", true);
		item.start_time = deal.optLong("start_time");
		item.finishedUTime = deal.optLong("end_time");
		item.recurring_days = deal.optString("recurring_days", "0000000");
		item.image = deal.optString("image");
		item.details = deal.optString("details");
		item.isClaimed = deal.optBoolean("claimed");
		// The lists decode a kept image and download a missing one.
		item.hasImage = !preferences.getString("seller_item_" + item.dealId, "").equals("");
		
		// The prices as the preview screen works them out.
		if(item.type.equals("single")){
			// Parse failures throw NumberFormatException to the caller. Example: 20 at 25% gives
			// $15.00, and 20 less $5 gives $15.00 as well.
			double original = Double.valueOf(item.original_price);
			double discount = Double.valueOf(item.discount_amount);
			item.old_value = price(original);
			item.new_value = price(item.discount_type.equals("%") ? original*(100 - discount)/100 : original - discount);
		}else if(item.type.equals("freegift")){
			// Example: a free item worth 4 with a paid one of 10 gives old $14.00 and new $10.00.
			item.old_value = price(Double.valueOf(item.free_product_value) + Double.valueOf(item.paid_product_value));
			item.new_value = price(Double.valueOf(item.paid_product_value));
		}else if(item.type.equals("freecopy")){
			// Example: minimum 2 at 3 each: old is 3 items, $9.00, new is 2 items, $6.00.
			item.old_value = price((Integer.valueOf(item.minimum_amount) + 1)*Double.valueOf(item.item_value));
			item.new_value = price(Integer.valueOf(item.minimum_amount)*Double.valueOf(item.item_value));
		}
		return item;
	}
	
	String price(double value) {
		// Locale.US keeps a dot as the decimal mark whatever the device language.
		return "$" + String.format(Locale.US, "%.2f", value);
	}
	
	List<LooclDataStructure.LooclStoreListItem> stores(String key) {
		List<LooclDataStructure.LooclStoreListItem> stores = new ArrayList<LooclDataStructure.LooclStoreListItem>();
		try {
			// A missing entry or a refusal kept as message text gives an empty list.
			JSONArray sellers = new JSONObject(preferences.getString(key, "")).getJSONArray("sellers");
			for(int i=0;i<sellers.length();i++){
				JSONObject seller = sellers.getJSONObject(i);
				// Any missing field throws, ending the loop; the stores read before it are still
				// returned.
				JSONObject location = seller.getJSONObject("location");
				LooclDataStructure.LooclStoreListItem store = looclDataStructure.new LooclStoreListItem();
				store.id = seller.getInt("id");
				store.store_name = seller.getString("store_name");
				store.phone_number = seller.getString("phone_number");
				store.address = seller.getString("address");
				store.latlng = new LatLng(location.getDouble("latitude"), location.getDouble("longitude"));
				store.product_category = seller.getString("products_category");
				store.image_storefront = seller.getString("image_storefront");
				store.image_logo = seller.getString("image_logo");
				// The seller's deals are kept as JSON text for later parsing.
				store.all_deals = seller.getJSONArray("all_deals").toString();
				stores.add(store);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stores;
	}
}
