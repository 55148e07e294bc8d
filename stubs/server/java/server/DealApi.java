// Replacement of the app's web API server (a stand-in): deals, favourites, claims, flags, redemption, images.
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import server.Data.Deal;
import server.Data.Seller;
import server.Data.User;

final class DealApi {
	/** Deals of stores within this many kilometres of the asked point are "near". */
	static final double DEFAULT_RADIUS_KM = 5;
	private static final List<String> TYPES = List.of("single", "range", "freegift", "freecopy");
	private final Data data;
	private final AccountApi accounts;

	DealApi(Data data, AccountApi accounts) {
		this.data = data;
		this.accounts = accounts;
	}

	private Seller ownSeller(ApiServer.Req r) {
		User u = accounts.user(r);
		if (u.seller == null)
			throw new ApiServer.Refused("This account is not registered as a seller.");
		return u.seller;
	}

	private Deal deal(String id) {
		Deal d = data.deals.get((int) Data.num(id));
		if (d == null)
			throw new ApiServer.Refused("This deal no longer exists.");
		return d;
	}

	private static long seconds(ApiServer.Req r, String name) {
		try {
			return Long.parseLong(r.get(name).trim());
		} catch (NumberFormatException e) {
			throw new ApiServer.Refused("The deal's " + name.replace('_', ' ') + " is missing.");
		}
	}

	private static void schedule(Deal d, ApiServer.Req r) {
		long start = seconds(r, "start_time"), end = seconds(r, "end_time");
		String days = r.get("recurring_days").trim();
		if (days.isEmpty())
			days = "0000000";
		if (!days.matches("[01]{7}"))
			throw new ApiServer.Refused("The deal's recurring days are not readable.");
		if (end <= start)
			throw new ApiServer.Refused("The deal must end after it starts.");
		d.start = start;
		d.end = end;
		d.recurringDays = days;
		d.limit = r.flag("limit");
	}

	Object add(ApiServer.Req r) {
		Seller s = ownSeller(r);
		if (!TYPES.contains(r.get("type")))
			throw new ApiServer.Refused("Please choose the kind of deal.");
		if (r.get("name").trim().isEmpty())
			throw new ApiServer.Refused("Please fill in all the required fields.");
		Deal d = new Deal();
		schedule(d, r);
		d.id = data.nextDeal++;
		d.seller = s;
		d.type = r.get("type");
		d.name = r.get("name");
		d.itemName = r.get("item_name");
		d.itemValue = r.get("item_value");
		d.minimumAmount = r.get("minimum_amount");
		d.discountAmount = r.get("discount_amount");
		d.discountType = r.get("discount_type");
		d.originalPrice = r.get("original_price");
		d.freeProduct = r.get("free_product");
		d.freeProductValue = r.get("free_product_value");
		d.paidProduct = r.get("paid_product");
		d.paidProductValue = r.get("paid_product_value");
		d.exclusive = r.get("exclusive").isEmpty() || r.flag("exclusive");
		d.details = r.get("details");
		d.createdAt = Data.now();
		if (!r.get("image").trim().isEmpty()) {
			d.image = "deal_" + d.id + "_" + AccountApi.randomText(4) + ".png";
			data.images.put(d.image, AccountApi.decodeImage(r.get("image")));
		}
		data.deals.put(d.id, d);
		s.deals.add(d.id);
		return dealReply(d, s.owner);
	}

	Object dealAction(ApiServer.Req r, String id, String action) {
		Deal d = deal(id);
		if (action.equals(""))
			return dealReply(d, data.tokens.get(r.get("access_token")));
		if (action.equals("claim"))
			return claim(r, d);
		if (action.equals("flag"))
			return flag(r, d);
		if (!List.of("update", "delete", "stop").contains(action))
			return null;
		if (ownSeller(r) != d.seller)
			throw new ApiServer.Refused("This deal belongs to another seller.");
		if (action.equals("delete")) {
			data.deals.remove(d.id);
			d.seller.deals.remove(Integer.valueOf(d.id));
			return ApiServer.ok();
		}
		if (action.equals("update"))
			schedule(d, r);
		else
			Data.stop(d);
		return dealReply(d, d.seller.owner);
	}

	private Object claim(ApiServer.Req r, Deal d) {
		User u = accounts.user(r);
		long now = Data.now(), at = (long) Data.num(r.get("start_time"));
		long[] occurrence = null;
		for (long[] o : Data.occurrences(d, now, now + 8 * 86400))
			if (occurrence == null || o[0] == at)
				occurrence = o;
		if (occurrence == null)
			throw new ApiServer.Refused("This deal has already finished.");
		for (Data.Claim c : data.claims)
			if (c.user == u && c.deal == d && c.start == occurrence[0])
				return ApiServer.ok();
		Data.Claim c = new Data.Claim();
		c.user = u;
		c.deal = d;
		c.start = occurrence[0];
		c.end = occurrence[1];
		c.at = now;
		data.claims.add(c);
		return ApiServer.ok();
	}

	private Object flag(ApiServer.Req r, Deal d) {
		User u = accounts.user(r);
		if (r.get("reason").trim().isEmpty())
			throw new ApiServer.Refused("Please choose at least one feedback.");
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("user_id", u.id);
		f.put("deal_id", d.id);
		f.put("reason", r.get("reason"));
		f.put("at", Data.now());
		data.flags.add(f);
		return ApiServer.ok();
	}

	private boolean claimed(User u, Deal d) {
		if (u == null)
			return false;
		for (Data.Claim c : data.claims)
			if (c.user == u && c.deal == d && c.end > Data.now())
				return true;
		return false;
	}

	/** The deal object: its fields, "claimed" for the asking user, and its store's fields flattened. */
	Map<String, Object> dealJson(Deal d, User asker) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", d.id);
		m.put("seller", d.seller.id);
		m.put("name", d.name);
		m.put("type", d.type);
		m.put("item_name", d.itemName);
		m.put("item_value", d.itemValue);
		m.put("minimum_amount", d.minimumAmount);
		m.put("discount_amount", d.discountAmount);
		m.put("discount_type", d.discountType);
		m.put("original_price", d.originalPrice);
		m.put("free_product", d.freeProduct);
		m.put("free_product_value", d.freeProductValue);
		m.put("paid_product", d.paidProduct);
		m.put("paid_product_value", d.paidProductValue);
		m.put("limit", d.limit);
		m.put("exclusive", d.exclusive);
		m.put("start_time", d.start);
		m.put("end_time", d.end);
		m.put("recurring_days", d.recurringDays);
		m.put("image", d.image);
		m.put("details", d.details);
		m.put("claimed", claimed(asker, d));
		Seller s = d.seller;
		m.put("store_name", s.storeName);
		m.put("address", s.address);
		m.put("phone_number", s.phone);
		m.put("products_category", s.category);
		m.put("image_logo", s.imageLogo);
		m.put("image_storefront", s.imageStorefront);
		m.put("location", AccountApi.latLon(s));
		return m;
	}

	private Map<String, Object> dealReply(Deal d, User asker) {
		Map<String, Object> m = ApiServer.ok();
		m.putAll(dealJson(d, asker));
		return m;
	}

	/** Deals with an occurrence from now to the end of tomorrow, soonest first. */
	private List<Deal> current(List<Seller> stores) {
		long now = Data.now(), until = Data.endOfTomorrow();
		List<Deal> out = new ArrayList<>();
		Map<Deal, Long> next = new LinkedHashMap<>();
		for (Seller s : stores) {
			for (int id : s.deals) {
				List<long[]> o = Data.occurrences(data.deals.get(id), now, until);
				if (!o.isEmpty()) {
					out.add(data.deals.get(id));
					next.put(data.deals.get(id), o.get(0)[0]);
				}
			}
		}
		out.sort(Comparator.comparingLong(next::get));
		return out;
	}

	private static boolean validPoint(String lat, String lon) {
		double a = Data.num(lat), o = Data.num(lon);
		return !lat.trim().isEmpty() && !lon.trim().isEmpty() && a != 0 && o != 0 && a != 200 && o != 200;
	}

	private List<Seller> storesNear(double lat, double lon, double radiusKm) {
		List<Seller> out = new ArrayList<>();
		for (Seller s : data.sellers.values())
			if (Data.distance(lat, lon, s.lat, s.lon) <= radiusKm * 1000)
				out.add(s);
		out.sort(Comparator.comparingDouble(s -> Data.distance(lat, lon, s.lat, s.lon)));
		return out;
	}

	private Map<String, Object> dealsAndStores(List<Deal> deals, List<Seller> stores, User asker) {
		List<Object> dl = new ArrayList<>(), sl = new ArrayList<>();
		for (Deal d : deals)
			dl.add(dealJson(d, asker));
		for (Seller s : stores)
			sl.add(accounts.store(s));
		Map<String, Object> m = ApiServer.ok();
		m.put("deals", dl);
		m.put("sellers", sl);
		return m;
	}

	Object list(ApiServer.Req r) {
		User asker = data.tokens.get(r.get("access_token"));
		boolean point = validPoint(r.get("lat"), r.get("lon"));
		double radius = r.get("radius").isEmpty() ? DEFAULT_RADIUS_KM : Data.num(r.get("radius"));
		List<Seller> near = point ? storesNear(Data.num(r.get("lat")), Data.num(r.get("lon")), radius)
				: new ArrayList<>();
		List<Deal> deals = current(near);
		List<Seller> owners = new ArrayList<>();
		for (Deal d : deals)
			if (!owners.contains(d.seller))
				owners.add(d.seller);
		long now = Data.now(), weekAgo = now - 7 * 86400;
		int wentLive = 0;
		for (Deal d : data.deals.values()) {
			if (point && !near.contains(d.seller))
				continue;
			for (long[] o : Data.occurrences(d, weekAgo, now)) {
				if (o[0] >= weekAgo) {
					wentLive++;
					break;
				}
			}
		}
		Map<String, Object> m = ApiServer.ok();
		m.put("past_count_message", "Within the last 7 days, " + wentLive + (wentLive == 1 ? " deal" : " deals") + " went live!");
		m.putAll(dealsAndStores(deals, owners, asker));
		return m;
	}

	private List<Integer> ids(String text, User u) {
		List<Integer> out = new ArrayList<>();
		if (text.trim().isEmpty())
			return u == null ? out : new ArrayList<>(u.favourites);
		try {
			for (Object o : (List<?>) Json.read(text))
				out.add((int) Data.num(String.valueOf(o)));
		} catch (RuntimeException e) {
			throw new ApiServer.Refused("The favourite stores could not be read.");
		}
		return out;
	}

	Object favouriteDeals(ApiServer.Req r) {
		User asker = data.tokens.get(r.get("access_token"));
		List<Seller> stores = new ArrayList<>();
		for (int id : ids(r.get("ids"), asker))
			if (data.sellers.containsKey(id) && !stores.contains(data.sellers.get(id)))
				stores.add(data.sellers.get(id));
		return dealsAndStores(current(stores), stores, asker);
	}

	Object addFavourite(ApiServer.Req r) {
		User u = accounts.user(r);
		Seller s = data.sellers.get((int) Data.num(r.get("seller_id")));
		if (s == null)
			throw new ApiServer.Refused("This seller no longer exists.");
		if (!u.favourites.contains(s.id))
			u.favourites.add(0, s.id);
		Map<String, Object> m = ApiServer.ok();
		m.put("favorites", new ArrayList<>(u.favourites));
		return m;
	}

	Object deleteFavourite(ApiServer.Req r) {
		User u = accounts.user(r);
		u.favourites.remove(Integer.valueOf((int) Data.num(r.get("seller_id"))));
		Map<String, Object> m = ApiServer.ok();
		m.put("favorites", new ArrayList<>(u.favourites));
		return m;
	}

	/**
	 * Redeems with a scanned store code: the code names a seller; for the deal's own seller the deal must be
	 * going on now, claimed by the user, and (with a limit) not redeemed by the user before.
	 */
	Object redeem(ApiServer.Req r) {
		User u = accounts.user(r);
		Seller codeSeller = data.sellerByCode(r.get("code").trim());
		if (codeSeller == null)
			throw new ApiServer.Refused("Sorry, this QRCode is invalid.");
		Deal d = deal(r.get("deal_id"));
		long now = Data.now();
		Map<String, Object> m = ApiServer.ok();
		m.put("seller", codeSeller.id);
		if (codeSeller != d.seller || Data.occurrenceAt(d, now) == null) {
			m.put("deal", liveDealOf(codeSeller, now));
			return m;
		}
		boolean claimedNow = false;
		for (Data.Claim c : data.claims)
			if (c.user == u && c.deal == d && c.start <= now && now < c.end)
				claimedNow = true;
		if (!claimedNow)
			throw new ApiServer.Refused("Please claim this deal before redeeming it.");
		for (Map<String, Object> x : data.redemptions)
			if (d.limit && x.get("user_id").equals(u.id) && x.get("deal_id").equals(d.id))
				throw new ApiServer.Refused("This deal has already been redeemed. One redemption per customer.");
		Map<String, Object> x = new LinkedHashMap<>();
		x.put("user_id", u.id);
		x.put("deal_id", d.id);
		x.put("seller_id", codeSeller.id);
		x.put("at", now);
		data.redemptions.add(x);
		m.put("deal", d.id);
		return m;
	}

	/** The id of the seller's deal going on now, 0 when none. */
	private int liveDealOf(Seller s, long now) {
		for (int id : s.deals)
			if (Data.occurrenceAt(data.deals.get(id), now) != null)
				return id;
		return 0;
	}

	/**
	 * The deals a notification would count: near the given point ("lat-long"), else near the home location
	 * ("location_id"), else of the favourite stores ("favorites"); filtered by min_percentage, empty when
	 * fewer than min_no. A ping's report is recorded.
	 */
	Object nearby(ApiServer.Req r, boolean ping) {
		User u = data.tokens.get(r.get("access_token"));
		if (ping) {
			accounts.user(r);
			Map<String, String> rec = new LinkedHashMap<>();
			rec.put("user_id", String.valueOf(u.id));
			rec.put("lat", r.get("lat"));
			rec.put("lon", r.get("lon"));
			rec.put("notification_id", r.get("notification_id"));
			rec.put("at", String.valueOf(Data.now()));
			data.pings.add(rec);
		}
		double radius = Data.num(r.get("radius"));
		if (radius <= 0)
			radius = u == null ? 2 : Data.num(u.notificationRange);
		List<Seller> stores;
		String process;
		Data.Location home = data.location(r.get("location_id").trim());
		if (validPoint(r.get("lat"), r.get("lon"))) {
			process = "lat-long";
			stores = storesNear(Data.num(r.get("lat")), Data.num(r.get("lon")), radius);
		} else if (home != null) {
			process = "location_id";
			stores = storesNear(home.lat, home.lon, radius);
		} else {
			process = "favorites";
			stores = new ArrayList<>();
			for (int id : ids(r.get("favourites"), u))
				if (data.sellers.containsKey(id))
					stores.add(data.sellers.get(id));
		}
		double minPercentage = r.get("min_percentage").isEmpty() ? -1 : Data.num(r.get("min_percentage"));
		List<Integer> found = new ArrayList<>();
		for (Deal d : current(stores))
			if (minPercentage < 0 || Data.percentage(d) >= minPercentage)
				found.add(d.id);
		if (found.size() < Data.num(r.get("min_no")))
			found.clear();
		Map<String, Object> m = ApiServer.ok();
		m.put("nearby_deals", found);
		m.put("process", process);
		return m;
	}

	Object image(ApiServer.Req r, String name) {
		byte[] bytes = data.images.get(name);
		if (bytes == null)
			throw new ApiServer.Refused("This image does not exist.");
		Map<String, Object> m = ApiServer.ok();
		m.put("image", Base64.getEncoder().encodeToString(bytes));
		return m;
	}

	Object storefront(ApiServer.Req r, String sellerId) {
		Seller s = data.sellers.get((int) Data.num(sellerId));
		if (s == null || s.imageStorefront.isEmpty())
			throw new ApiServer.Refused("This store has no photo.");
		return image(r, s.imageStorefront);
	}
}
