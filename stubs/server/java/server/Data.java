// Replacement of the app's web API server (a stand-in): its in-memory data and the deal time rules.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {
	static final String[] CATEGORIES = { "food_and_beverage", "health_and_beauty", "entertainment", "automotive",
			"electronics", "fashion", "home_and_garden", "sports", "toys_and_children", "general_department" };

	static final class User {
		int id;
		String email = "", password = "", facebookId = "", facebookDetail = "", firstName = "", lastName = "";
		String postcode = "", locationId = "", notificationRange = "2", maxNotifications = "9999999";
		String deviceToken = "";
		final List<Integer> favourites = new ArrayList<>();
		Seller seller;
	}

	static final class Seller {
		int id;
		User owner;
		String storeName = "", phone = "", address = "", category = CATEGORIES[9], imageStorefront = "", imageLogo = "";
		double lat, lon;
		String qrCode;
		final List<Integer> deals = new ArrayList<>();
	}

	static final class Deal {
		int id;
		Seller seller;
		String type = "single", name = "", itemName = "", itemValue = "", minimumAmount = "", discountAmount = "";
		String discountType = "", originalPrice = "", freeProduct = "", freeProductValue = "", paidProduct = "",
				paidProductValue = "", image = "", details = "", recurringDays = "0000000";
		boolean limit, exclusive = true;
		long start, end, createdAt, stoppedAt;
	}

	/** A user's claim of one occurrence [start, end] of a deal. */
	static final class Claim {
		User user;
		Deal deal;
		long start, end, at;
	}

	static final class Session {
		int id;
		User user;
		String deviceToken;
		long openedAt, closedAt;
	}

	static final class Location {
		int id;
		String name, postcode;
		double lat, lon;
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, User> tokens = new HashMap<>();
	final Map<Integer, Seller> sellers = new LinkedHashMap<>();
	final Map<Integer, Deal> deals = new LinkedHashMap<>();
	final Map<Integer, Session> sessions = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	final List<Claim> claims = new ArrayList<>();
	final List<Map<String, Object>> redemptions = new ArrayList<>();
	final List<Map<String, Object>> flags = new ArrayList<>();
	final List<Map<String, String>> analytics = new ArrayList<>();
	final List<Map<String, String>> pings = new ArrayList<>();
	final List<String> mails = new ArrayList<>();
	final List<Location> locations = new ArrayList<>();
	int nextUser = 1, nextSeller = 1, nextDeal = 1, nextSession = 1;

	/** Reads "id,name,postcode,latitude,longitude" lines (a header line first). */
	void loadLocations(Path file) throws IOException {
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split(",");
			if (f.length < 5)
				continue;
			Location l = new Location();
			l.id = Integer.parseInt(f[0].trim());
			l.name = f[1].trim();
			l.postcode = f[2].trim();
			l.lat = Double.parseDouble(f[3].trim());
			l.lon = Double.parseDouble(f[4].trim());
			locations.add(l);
		}
	}

	Location location(String id) {
		for (Location l : locations)
			if (String.valueOf(l.id).equals(id))
				return l;
		return null;
	}

	User userByEmail(String email) {
		for (User u : users.values())
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	User userByFacebookId(String id) {
		for (User u : users.values())
			if (!u.facebookId.isEmpty() && u.facebookId.equals(id))
				return u;
		return null;
	}

	Seller sellerByCode(String code) {
		for (Seller s : sellers.values())
			if (s.qrCode.equals(code))
				return s;
		return null;
	}

	/** What was recorded, by name: sessions, claims, redemptions, flags, analytics, pings or mails. */
	Object records(String name) {
		List<Object> out = new ArrayList<>();
		if (name.equals("sessions")) {
			for (Session x : sessions.values())
				out.add(Map.of("id", x.id, "user_id", x.user.id, "device_token", x.deviceToken, "opened_at", x.openedAt,
						"closed_at", x.closedAt));
		} else if (name.equals("claims")) {
			for (Claim c : claims)
				out.add(Map.of("user_id", c.user.id, "deal_id", c.deal.id, "start", c.start, "end", c.end, "at", c.at));
		} else {
			Map<String, List<?>> lists = Map.of("redemptions", redemptions, "flags", flags, "analytics", analytics,
					"pings", pings, "mails", mails);
			out.addAll(lists.getOrDefault(name, List.of()));
		}
		return out;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static boolean recurring(Deal d) {
		return d.recurringDays.indexOf('1') >= 0;
	}

	/** The occurrences [start, end] of a deal that end after from and start before to, in the local time zone. */
	static List<long[]> occurrences(Deal d, long from, long to) {
		List<long[]> out = new ArrayList<>();
		if (!recurring(d)) {
			if (d.end > from && d.start < to)
				out.add(new long[] { d.start, d.end });
			return out;
		}
		ZoneId zone = ZoneId.systemDefault();
		ZonedDateTime s = Instant.ofEpochSecond(d.start).atZone(zone);
		LocalTime startTod = s.toLocalTime();
		long length = d.end - d.start;
		if (length <= 0 || length > 86400)
			length = Math.floorMod(Instant.ofEpochSecond(d.end).atZone(zone).toLocalTime().toSecondOfDay()
					- startTod.toSecondOfDay(), 86400);
		LocalDate day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1);
		if (day.isBefore(s.toLocalDate()))
			day = s.toLocalDate();
		LocalDate last = Instant.ofEpochSecond(to).atZone(zone).toLocalDate();
		for (; !day.isAfter(last); day = day.plusDays(1)) {
			if (d.recurringDays.charAt(day.getDayOfWeek().getValue() % 7) != '1')
				continue;
			long os = day.atTime(startTod).atZone(zone).toEpochSecond();
			if (os + length > from && os < to)
				out.add(new long[] { os, os + length });
		}
		return out;
	}

	/** The occurrence going on at the given time, or null. */
	static long[] occurrenceAt(Deal d, long t) {
		for (long[] o : occurrences(d, t, t + 1))
			if (o[0] <= t && t < o[1])
				return o;
		return null;
	}

	/** Unix seconds of the local midnight that ends tomorrow. */
	static long endOfTomorrow() {
		ZoneId zone = ZoneId.systemDefault();
		return LocalDate.now(zone).plusDays(2).atStartOfDay(zone).toEpochSecond();
	}

	/** Stops a deal: a one-off one ends now; a repeating one moves to its next flagged day after today. */
	static void stop(Deal d) {
		long now = now();
		d.stoppedAt = now;
		if (!recurring(d)) {
			d.end = now;
			if (d.start > d.end)
				d.start = d.end;
			return;
		}
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		LocalDate day = today.plusDays(1);
		while (d.recurringDays.charAt(day.getDayOfWeek().getValue() % 7) != '1')
			day = day.plusDays(1);
		ZonedDateTime s = Instant.ofEpochSecond(d.start).atZone(zone);
		ZonedDateTime e = Instant.ofEpochSecond(d.end).atZone(zone);
		long shift = day.toEpochDay() - s.toLocalDate().toEpochDay();
		d.start = s.plusDays(shift).toEpochSecond();
		d.end = e.plusDays(shift).toEpochSecond();
	}

	/** The deal's discount in percent, for the notification filter. */
	static double percentage(Deal d) {
		double a = num(d.discountAmount), o = num(d.originalPrice);
		switch (d.type) {
		case "single":
			return d.discountType.equals("$") ? (o > 0 ? a * 100 / o : 0) : a;
		case "range":
			return a;
		case "freegift":
			double f = num(d.freeProductValue), p = num(d.paidProductValue);
			return f + p > 0 ? f * 100 / (f + p) : 0;
		case "freecopy":
			return 100 / (num(d.minimumAmount) + 1);
		default:
			return 0;
		}
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
